/*
 * Wraps a LocalData and a kind code as a Kotlin Function0, so that one of two static LocalData
 * calls runs only when invoke is called.
 */
package com.dalbenex.eltatec.data.local;

import kotlin.jvm.functions.Function0;

/**
 * Runs one of two LocalData initializers, chosen by kind.
 */
public final class LocalDataInvoker implements Function0 {
	public final int kind;
	public final LocalData localData;

	public LocalDataInvoker(LocalData localData, int kind) {
		this.kind = kind;
		this.localData = localData;
	}

	@Override
	public final Object invoke() {
		switch (kind) {
			case 0:
				return LocalData.openTaskPreferences(localData);
			// Every kind except 0 lands here, including negative values.
			default:
				return LocalData.createSecurePreferences(localData);
		}
	}
}
