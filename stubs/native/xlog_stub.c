/*
 * Stand-in for the native libraries that IKLog loads before it opens xlog (libc++_shared.so and
 * libmarsxlog.so, which can't be had here). The build compiles this file into both names so that
 * System.loadLibrary finds them; the Java stand-in com.tencent.mars.xlog.Xlog does the writing,
 * so nothing is exported here.
 */
int xlog_stub_loaded(void) { return 1; }
