/*
 * Dagger members injector that fills MainActivity's gameNotifications field from a provider.
 */
package com.dalbenex.eltatec.ui.component.main;

import com.dalbenex.eltatec.service.GameActivityNotifications;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
    /**
     * Held as a provider rather than an instance, so nothing is fetched until injectMembers runs.
     */
    private final Provider<GameActivityNotifications> gameNotificationsProvider;

    public MainActivity_MembersInjector(Provider<GameActivityNotifications> provider) {
        this.gameNotificationsProvider = provider;
    }

    public static MembersInjector<MainActivity> create(Provider<GameActivityNotifications> provider) {
        return new MainActivity_MembersInjector(provider);
    }

    @InjectedFieldSignature("com.dalbenex.eltatec.ui.component.main.MainActivity.gameNotifications")
    public static void injectGameNotifications(MainActivity mainActivity, GameActivityNotifications gameActivityNotifications) {
        // This is a plain field assignment, so the field must be non-private, and it is
        // overwritten on each injection.
        mainActivity.gameNotifications = gameActivityNotifications;
    }

    public void injectMembers(MainActivity mainActivity) {
        // Each call asks the provider again, so whether activities share one notifications object
        // depends on how the provider is bound.
        injectGameNotifications(mainActivity, this.gameNotificationsProvider.get());
    }
}
