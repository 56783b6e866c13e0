package com.tordefen.datingpro.modules.payments.models.system;

/**
 * One payment system; Payments.initSystem makes it by name from its gid, so an implementation
 * has a public constructor without arguments.
 */
public interface iSystem {
}
