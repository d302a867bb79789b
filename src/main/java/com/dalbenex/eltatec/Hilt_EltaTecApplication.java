/*
 * Supplies the application's singleton component: a component manager holds a supplier that
 * assembles it, generatedComponent hands it out, and onCreate runs the one-time injection step
 * before the platform's own onCreate.
 */
package com.dalbenex.eltatec;

import android.app.Application;

import androidx.annotation.CallSuper;

import com.dalbenex.eltatec.di.AppModule;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;
import dagger.internal.Preconditions;

/**
 * Base for EltaTecApplication; the ApplicationComponentManager builds the singleton component
 * from the supplier on first request.
 */
public abstract class Hilt_EltaTecApplication extends Application implements GeneratedComponentManagerHolder {

	private final ApplicationComponentManager componentManager =
		new ApplicationComponentManager(new ComponentSupplier() {
			@Override
			public Object get() {
				// The context module is bound to this application instance, so the component's
				// application context is this object.
				DaggerEltaTecApplication_HiltComponents_SingletonC.Builder builder =
					new DaggerEltaTecApplication_HiltComponents_SingletonC.Builder();
				builder.setApplicationContextModule(new ApplicationContextModule(Hilt_EltaTecApplication.this));
				// Falls back to a default AppModule only when nothing set one on the builder.
				if (builder.getAppModule() == null) {
					builder.setAppModule(new AppModule());
				}
				// Throws if the context module is absent; since it was set just above, this check
				// passes here.
				Preconditions.checkBuilderRequirement(builder.getApplicationContextModule(), ApplicationContextModule.class);
				return new DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl(
					builder.getAppModule(), builder.getApplicationContextModule());
			}
		});


	@Override
	public final Object generatedComponent() {
		// Goes through componentManager() rather than the field, so the value comes from whatever
		// manager that method returns.
		return componentManager().generatedComponent();
	}

	@Override
	public final ApplicationComponentManager componentManager() {
		return componentManager;
	}


	/**
	 * Guards hiltInternalInject so that repeat calls, including one from onCreate after an earlier
	 * explicit call, do nothing.
	 */
	private boolean injected = false;

	public void hiltInternalInject() {
		if (!injected) {
			injected = true;
			// The injector declares no members, so only the casts remain.
			EltaTecApplication_GeneratedInjector injector = (EltaTecApplication_GeneratedInjector) generatedComponent();
			EltaTecApplication application = UnsafeCasts.<EltaTecApplication>unsafeCast(this);
		}
	}

	@CallSuper
	@Override
	public void onCreate() {
		// Injection comes before super.onCreate, so anything the superclass's onCreate triggers
		// sees an already injected application.
		hiltInternalInject();
		super.onCreate();
	}
}
