// Stand-in for pl.tajchert:nammu (not served): told whether a permission asked for was granted.
package pl.tajchert.nammu;

public interface PermissionCallback {

    void permissionGranted();

    void permissionRefused();
}
