/*
 * Chooses environment-dependent server URLs, bucket names, ad unit ids and an admin user id from
 * ApiHandler.buildType. Every getter reads that value again on each call, so nothing is cached.
 * Each getter starts from one value and swaps it only in the DEV branch of its when. The base and
 * upload URLs also honour the server() override, which wins over any build type; the upload URLs
 * are then built from the override plus the matching bucket getter's name.
 */
package com.torbefen.utils.retrofit

/**
 * Holds no state. Values are reached through the nested object, as in
 * STATIC_URLS.URLS.getBaseURL().
 */
class STATIC_URLS{

    object URLS{
        /** The JVM system property "torbefen.server" (e.g. "http://127.0.0.1:8099/") points the app at another server. */
        fun server(): String? = System.getProperty("torbefen.server")

        fun getBaseURL():String{
            var baseUrl = "https://api.prod-server.example/"
            when(ApiHandler.buildType){
                BUILDTYPE.DEV->{
                    baseUrl = "https://api.dev-server.example/"
                }
                else->{}
            }
            return server() ?: baseUrl
        }

        fun getUploadStoryURL():String{
            var baseUrl = "https://stories-bucket-prod.storage.example/"
            when(ApiHandler.buildType){
                BUILDTYPE.DEV->{
                    baseUrl = "https://dev-bucket.storage.example/"
                }
                else->{}
            }
            return server()?.let { it + getStoryBucket() + "/" } ?: baseUrl
        }

        fun getUploadAccommodationURL():String{
            var baseUrl = "https://acco-listing-images.storage.example/"
            when(ApiHandler.buildType){
                BUILDTYPE.DEV->{
                    baseUrl = "https://dev-bucket.storage.example/"
                }
                else->{}
            }
            // In DEV, story and accommodation uploads share "dev-bucket", so both upload URLs are
            // identical there, with or without the override.
            return server()?.let { it + getAccommodationBucket() + "/" } ?: baseUrl
        }

        fun getStoryBucket():String{
            var bucket = "stories-bucket-prod"
            when(ApiHandler.buildType){
                BUILDTYPE.DEV->{
                    bucket = "dev-bucket"
                }
                else->{}
            }
            return bucket
        }

        fun getAccommodationBucket():String{
            var bucket = "acco-listing-images"
            when(ApiHandler.buildType){
                BUILDTYPE.DEV->{
                    bucket = "dev-bucket"
                }
                else->{}
            }
            return bucket
        }

        fun getInterstitialAdId():String{
            var id = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID"
            when(ApiHandler.buildType){
                BUILDTYPE.DEV->{
                    id = "ca-app-pub-3940256099942544/1033173712"
                }
                else->{}
            }
            return id
        }

        fun getRewardedAdId():String{
            var id = "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID"
            when(ApiHandler.buildType){
                BUILDTYPE.DEV->{
                    id = "ca-app-pub-3940256099942544/5224354917"
                }
                else->{}
            }
            return id
        }

        fun getAdminUserId():String{
            var id = "5d9032a0a1ada027312b3a4d"
            when(ApiHandler.buildType){
                BUILDTYPE.DEV->{
                    id = "5d8c94dc88dc9b303081eab2"
                }
                else->{}
            }
            return id
        }
    }
}
