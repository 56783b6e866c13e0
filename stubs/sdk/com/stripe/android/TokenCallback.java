// Stand-in for the Stripe Android SDK's token callback (see Stripe): the answer to createToken.
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {
    public abstract void onSuccess(Token token);

    public abstract void onError(Exception error);
}
