/*
 * Builds unsigned Ethereum-family sends. to() fills tx with sender, destination and an amount in
 * 10^-8 coin units. A build method then scales that amount to base units and sets
 * tx.rawTransaction, either as a plain ether transfer or as a transfer call to a token contract. A
 * build method must follow to(), since each reads tx.
 */
package com.pelralia.core.wallet.families.ethereum;

import com.pelralia.core.coins.Value;
import com.pelralia.core.wallet.EthWalletPocketHD;
import com.pelralia.core.wallet.SendRequest;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.RawTransaction;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

/** A send of ether, an ERC-20 token or Rowan; tx.amount holds the units of 10^-8 coin to send. */
public class EthSendRequest extends SendRequest<EthTransaction> {

    public static EthSendRequest to(EthWalletPocketHD from, EthAddress destination, Value amount) {
        EthSendRequest request = new EthSendRequest();
        // The hash stays null, and the height, depth and fee stay zero, because nothing has been
        // broadcast yet.
        request.tx = new EthTransaction(from.getCoinType(), null, 0, 0, from.getAddress().getAddress(),
                destination.getAddress(), String.valueOf(amount.value), 0, 0);
        return request;
    }

    /** Sends the balance less the fee. */
    public static EthSendRequest emptyWallet(EthWalletPocketHD from, EthAddress destination, long gasFee) {
        // The fee is in the same units: a balance of 1_000_000 less a fee of 21_000 sends 979_000.
        return to(from, destination, from.getCoinType().value(from.getBalance().value - gasFee));
    }

    /**
     * Multiplies the 10^-8 units by 10^d; with d = 10, 10_000_000 units (0.1 ETH) become 10^17
     * wei. tx.amount must be decimal digits.
     */
    private BigInteger baseUnits(int decimalsAboveUnits) {
        return new BigInteger(tx.amount).multiply(BigInteger.TEN.pow(decimalsAboveUnits));
    }

    public void buildTransaction(BigInteger gasPrice, long gasFee, BigInteger nonce, long gaslimit) {
        // The scaled amount travels as the transaction's value to the destination.
        tx.rawTransaction = RawTransaction.createEtherTransaction(nonce, gasPrice, BigInteger.valueOf(gaslimit),
                tx.to, baseUnits(10));
    }

    public void buildERCTransaction(BigInteger gasPrice, long gasFee, BigInteger nonce, long gaslimit, String contract) {
        // Scales by 10^10, the same as ether.
        tx.rawTransaction = transferCall(gasPrice, nonce, gaslimit, contract, baseUnits(10));
    }

    public void buildRowanTransaction(BigInteger gasPrice, long gasFee, BigInteger nonce, long gaslimit, String contract) {
        // Scales by 10^2, so one base unit is 10^-6 coin: 100_000_000 units become 10^8.
        tx.rawTransaction = transferCall(gasPrice, nonce, gaslimit, contract, baseUnits(2));
    }

    private RawTransaction transferCall(BigInteger gasPrice, BigInteger nonce, long gaslimit, String contract, BigInteger amount) {
        // Encodes a transfer(address, uint256) call; the destination goes in the call data and the
        // transaction is addressed to the contract.
        String data = FunctionEncoder.encode(new Function("transfer",
                Arrays.asList(new Address(tx.to), new Uint256(amount)), Collections.emptyList()));
        return RawTransaction.createTransaction(nonce, gasPrice, BigInteger.valueOf(gaslimit), contract, data);
    }
}
