package com.torbefen.utils.retrofit

/**
 * Only DEV is matched in STATIC_URLS.URLS. QA and PROD receive identical values there.
 */
enum class BUILDTYPE{
    PROD,QA,DEV
}
