/*
 * Checked exception signalling a failed signature, built either around a causing exception or with
 * no cause.
 */
package com.quadador.openapi.exception;

/**
 * @desp 签名异常
 */
public class SignatureFailedException extends Exception {

    private static final long serialVersionUID = -1061512505582943803L;

    public SignatureFailedException(Exception e) {
        super(e);
    }

    public SignatureFailedException() {
        super();
    }
}
