package com.torbefen.utils

import android.content.Context
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions

/**
 * Builds the TransferUtility for uploads into one bucket, with the AWS keys saved by getBasicKeys.
 * When the system property "torbefen.server" is set, uploads go to that server instead of AWS,
 * with the bucket as the first path segment.
 */
class S3TransferUtil {

    fun getTransferUtility(context: Context?, bucket: String): TransferUtility? {
        if (context == null) return null
        val s3Client = AmazonS3Client(BasicAWSCredentials(UtilFunctions.getAWSKey(), UtilFunctions.getAWSSecret()))
        val server = System.getProperty("torbefen.server")
        if (!server.isNullOrEmpty()) {
            s3Client.setEndpoint(server)
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        return TransferUtility.builder()
            .context(context.applicationContext)
            .s3Client(s3Client)
            .defaultBucket(bucket)
            .build()
    }
}
