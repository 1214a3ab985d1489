// Stand-in of the host platform's GAI licence service (reached through DispatchServiceHelper).
package kd.bos.servicehelper.stub;

public class GaiLicenseService {

    /** The knowledge-management licence is never granted here. */
    public Boolean checkKM() {
        return Boolean.FALSE;
    }
}
