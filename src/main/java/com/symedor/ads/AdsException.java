/*
 * Checked exception with no message, thrown when the ads server reply has an "error" key.
 */
package com.symedor.ads;

public class AdsException extends Exception{
}
