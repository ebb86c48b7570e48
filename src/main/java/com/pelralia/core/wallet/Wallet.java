package com.pelralia.core.wallet;

/** The wallet holding the accounts. */
public class Wallet {
}
