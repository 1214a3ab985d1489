/*
 * Asks the remote ai/gai license service for its KM check and casts the reply to Boolean.
 */
package kd.bos.gptas.utils;

import kd.bos.servicehelper.DispatchServiceHelper;

public class AILicenseeUtils {

    public static boolean hasKMLicense(){
        return (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiLicenseService", "checkKM");
    }
}
