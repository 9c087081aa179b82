/*
 * Wraps a single AWS SDK S3 client behind a process-wide cached instance. The first getInstance
 * call builds the client from the keys and endpoint it is given. Later calls return that same
 * client whatever arguments they pass, until clearInstance drops it. The other methods forward
 * bucket and object calls to the SDK: createBucket turns an SDK failure into false, and the rest
 * let SDK exceptions reach the caller.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3Object;

/** Path-style S3 client for the object store named in the administrator's blob settings. */
public class S3Client {
    private static final Logger LOG = LoggerFactory.getLogger(S3Client.class);
    /**
     * Shared by every caller and guarded by the class lock in getInstance and clearInstance.
     */
    private static S3Client instance;
    private final AmazonS3 s3;

    private S3Client(String accessKey, String secretKey, String endpoint) {
        // The SDK needs a region alongside a custom endpoint, so us-east-1 is fixed here.
        // Path-style access puts the bucket name in the URL path rather than in the host name.
        s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
                // no idle-connection reaper: it would hold every client that clearInstance lets go of
                .withClientConfiguration(new ClientConfiguration().withReaper(false))
                .withPathStyleAccessEnabled(true).build();
    }

    /**
     * Synchronized so that two first callers cannot build two clients. Once an instance exists,
     * the arguments are ignored, even if they differ from the cached settings.
     */
    public static synchronized S3Client getInstance(String accessKey, String secretKey, String endpoint) {
        if (instance == null) {
            instance = new S3Client(accessKey, secretKey, endpoint);
        }
        return instance;
    }

    /** Lets go of the cached client, so the next getInstance uses the current settings; requests still using it go on. */
    public static synchronized void clearInstance() {
        instance = null;
    }

    public boolean isBucketExist(String bucket) {
        return s3.doesBucketExistV2(bucket);
    }

    /**
     * Returns false and logs only the message when the SDK throws, for example when the endpoint
     * cannot be reached.
     */
    public boolean createBucket(String bucket) {
        try {
            s3.createBucket(bucket);
            return true;
        } catch (SdkClientException e) {
            LOG.error("createBucket " + bucket + ": " + e.getMessage());
            return false;
        }
    }

    public boolean isObjectExist(String bucket, String key) {
        return s3.doesObjectExist(bucket, key);
    }

    public byte[] getFileFromBucket(String bucket, String key) throws IOException {
        // try-with-resources closes the S3Object, and with it the underlying connection, after the
        // whole body has been read into memory, so a large object takes its full size in heap.
        try (S3Object o = s3.getObject(bucket, key)) {
            return IOUtils.toByteArray(o.getObjectContent());
        }
    }

    public void uploadFilePut(File file, String bucket, String key) {
        s3.putObject(bucket, key, file);
    }

    public void deleteObject(String bucket, String key) {
        s3.deleteObject(bucket, key);
    }
}
