// Stand-in for IabResult of Google's in-app billing v3 sample helper (util package; billing is not rebuilt):
// the outcome of a billing operation of the IabHelper stand-in.
package com.ixdalio.radiocent.util;

public class IabResult {

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
