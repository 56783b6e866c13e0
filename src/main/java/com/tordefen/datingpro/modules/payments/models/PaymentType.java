/*
 * Two payment kinds with no fields or behavior of their own.
 */
package com.tordefen.datingpro.modules.payments.models;

public enum PaymentType {
	ACCOUNT,
	PAYMENT_SYSTEM
}
