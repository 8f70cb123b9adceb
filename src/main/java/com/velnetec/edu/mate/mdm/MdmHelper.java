package com.velnetec.edu.mate.mdm;

public class MdmHelper {

    /**
     * The limit overlay now covers the app, so its process is ended behind it.
     */
    public static void onAppLimitShown(String pkg) {
        HwMdmFacade.killApplicationProcess2(pkg);
    }
}
