/*
 * A writer for a request body; writeTo adds no bytes to the stream and never throws.
 */
package com.torsazo.appstore.account.network;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a bean that names its own content type. No bean does, so it is empty.
 */
public class RequestEntity {

    public void writeTo(OutputStream out) throws IOException {
    }
}
