/*
 * Tells whether the current process is the app's main process or its push process by comparing the
 * running process name with the package name, or with the package name plus ":pushservice".
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import java.util.Objects;
import app.util5.ProcessUtils;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * 处理进程相关的处理
 */
public class InkeProcesses {

    //是否运行在主进程?
    private static Supplier<Boolean> isMainProcessSupplier = Suppliers.synchronizedSupplier(Suppliers.memoize(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return Objects.equals(ProcessUtils.getProcessName(GlobalContext.getAppContext()), GlobalContext.getPackageName());
        }
    }));


    //是否运行在推送进程?
    private static Supplier<Boolean> isPushProcessSupplier = Suppliers.synchronizedSupplier(Suppliers.memoize(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return Objects.equals(ProcessUtils.getProcessName(GlobalContext.getAppContext()), GlobalContext.getPackageName() + ":pushservice");
        }
    }));


    private InkeProcesses() {

    }

    /**
     * 是否在推送进程中
     */
    public static boolean isPushProcess() {
        return isPushProcessSupplier.get();
    }

    /**
     * 是否在APP主进程中
     */
    public static boolean isMainProcess() {
        return isMainProcessSupplier.get();
    }


}
