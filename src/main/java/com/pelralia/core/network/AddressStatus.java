/*
 * Pairs an address with a status text reported for it; toString joins the two with a space.
 */
package com.pelralia.core.network;

import com.pelralia.core.wallet.AbstractAddress;

public class AddressStatus {
    private final AbstractAddress address;
    private final String status;

    public AddressStatus(AbstractAddress address, String status) {
        this.address = address;
        this.status = status;
    }

    public AbstractAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address + " " + status;
    }
}
