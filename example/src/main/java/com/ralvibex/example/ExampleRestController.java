package com.ralvibex.example;

import com.ralvibex.runtime.core.remoting.rest.RestController;
import com.ralvibex.runtime.core.remoting.spi.SignatureProvider;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Answers REST calls at /api/rest/{Interface}/{method} for every @Remote bean; signed interfaces
 * are verified with the application's SignatureProvider bean, when it has one.
 */
@Component
public class ExampleRestController extends RestController {

    private final ObjectProvider<SignatureProvider> signatureProvider;

    public ExampleRestController(ObjectProvider<SignatureProvider> signatureProvider) {
        this.signatureProvider = signatureProvider;
    }

    @Override
    protected SignatureProvider getSignatureServiceProvider() {
        return signatureProvider.getIfAvailable();
    }
}
