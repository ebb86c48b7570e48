/*
 * Message that signMessage and verifyMessage work on; it holds no fields.
 */
package com.pelralia.core.wallet;

public class SignedMessage {
}
