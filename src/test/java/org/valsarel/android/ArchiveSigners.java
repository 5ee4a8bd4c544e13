package org.valsarel.android;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager can't read an archive's signers. A test sets what the platform's
 * parser would report for the downloaded archive, whatever its temporary name.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {
    static PackageInfo archive;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        return archive != null ? archive : super.getPackageArchiveInfo(path, flags);
    }
}
