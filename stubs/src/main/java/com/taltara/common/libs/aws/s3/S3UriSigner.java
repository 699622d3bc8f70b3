// Stand-in for the platform's client library: presigns an S3 download (path-style; endpoint from setting s3.endpoint / S3_ENDPOINT).
package com.taltara.common.libs.aws.s3;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;

public final class S3UriSigner {

    private static final Duration VALIDITY = Duration.ofHours(1);

    private S3UriSigner() {
    }

    /** Presigned GET URL of s3://bucket/key, valid for one hour. */
    public static URI signS3Download(String s3Uri, Region region, String accessKeyId, String secretAccessKey)
            throws URISyntaxException {
        URI uri = new URI(s3Uri);
        String key = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        if (!"s3".equals(uri.getScheme()) || uri.getHost() == null || key.isEmpty()) {
            throw new IllegalArgumentException("Invalid S3 URI=" + s3Uri + ", expected s3://bucket/key");
        }
        S3Presigner.Builder builder = S3Presigner.builder()
                .region(region)
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(accessKeyId, secretAccessKey)))
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build());
        String endpoint = System.getProperty("s3.endpoint", System.getenv("S3_ENDPOINT"));
        if (endpoint != null && !endpoint.isBlank()) {
            builder.endpointOverride(URI.create(endpoint));
        }
        try (S3Presigner presigner = builder.build()) {
            GetObjectPresignRequest request = GetObjectPresignRequest.builder()
                    .signatureDuration(VALIDITY)
                    .getObjectRequest(GetObjectRequest.builder().bucket(uri.getHost()).key(key).build())
                    .build();
            return presigner.presignGetObject(request).url().toURI();
        }
    }
}
