package com.soldeno.remote.tablet

/** The screens MainActivity shows, one at a time. */
enum class LicenseScreen {
    Splash,
    LicenseEnter,
    LicenseForgot,
    LicenseVerifyCode,
    LicenseList,
    Permission,
    Pairing,
    Connected,
}
