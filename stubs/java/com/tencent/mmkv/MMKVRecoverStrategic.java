// Stand-in for Tencent MMKV's com.tencent.mmkv.MMKVRecoverStrategic: what a handler tells MMKV to do
// with a damaged file, drop it or recover what it can. The app names it only as a return type
// (app.mmkv.MmkvHandler); the MMKV stand-in always drops damaged data.
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard,
    OnErrorRecover
}
