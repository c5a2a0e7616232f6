package com.torbefen.utils.retrofit

/**
 * Only DEV is matched in STSTIC_URLS. QA and PROD receive identical values there.
 */
enum class BUILDTYPE{
    PROD,QA,DEV
}
