// Stand-in for the platform's client library: uploads one part of a multipart upload and yields its ETag.
package com.taltara.service.dwh.client;

import java.io.File;
import java.util.concurrent.Callable;

public class MultipartUploadAsyncTask implements Callable<String> {

    private final DwhFileClient dwhFileClient;
    private final File filePart;
    private final String uploadUrl;
    private final boolean verbose;

    public MultipartUploadAsyncTask(DwhFileClient dwhFileClient, File filePart, String uploadUrl, boolean verbose) {
        this.dwhFileClient = dwhFileClient;
        this.filePart = filePart;
        this.uploadUrl = uploadUrl;
        this.verbose = verbose;
    }

    @Override
    public String call() throws Exception {
        return dwhFileClient.uploadFilePart(filePart, uploadUrl, verbose);
    }
}
