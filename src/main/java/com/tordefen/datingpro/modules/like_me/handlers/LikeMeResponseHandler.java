package com.tordefen.datingpro.modules.like_me.handlers;

import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * Like me callbacks: the users callbacks onSuccess(User[]) for the users to rate,
 * onSuccess(boolean) for a like (true: a match) and onSuccess(User[], int) for a page of matches
 * and their total.
 */
public class LikeMeResponseHandler extends UsersResponseHandler {
}
