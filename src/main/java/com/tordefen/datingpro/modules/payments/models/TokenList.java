/*
 * Single callback that receives a Stripe token to add to a list.
 */
package com.tordefen.datingpro.modules.payments.models;

import com.stripe.android.model.Token;

public interface TokenList {
    void addToList(Token token);
}
