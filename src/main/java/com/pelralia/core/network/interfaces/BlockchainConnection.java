package com.pelralia.core.network.interfaces;

/** A connection to a coin's servers, handed to an account's onConnection. */
public interface BlockchainConnection<T> {
}
