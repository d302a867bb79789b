/*
 * Declares the app's Hilt component tree: a singleton root component plus scoped subcomponents for
 * the activity-retained, activity, view model, fragment, view, view-with-fragment and service
 * lifetimes. Each component states, through the interfaces it implements, which injectors and
 * entry points it must satisfy. An Android class that gets injection needs its injector interface
 * added to the matching component. The builder interfaces exposed as entry points link the
 * components into a chain: singleton to activity-retained or service, activity-retained to
 * activity, activity to fragment or view, fragment to view-with-fragment. Hilt's component
 * managers walk this chain to create each child from its parent.
 */
package com.dalbenex.eltatec;

import com.dalbenex.eltatec.data.websocket.service.OnlineModeManagerEntryPoint;
import com.dalbenex.eltatec.location.AppLocationManagerEntryPoint;
import com.dalbenex.eltatec.service.FcGtIntentService_GeneratedInjector;
import com.dalbenex.eltatec.service.GameLocationService_GeneratedInjector;
import com.dalbenex.eltatec.service.LocationSharingService_GeneratedInjector;
import com.dalbenex.eltatec.ui.component.main.MainActivity_GeneratedInjector;

import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import javax.inject.Singleton;

public final class EltaTecApplication_HiltComponents {
  /**
   * Holder for nested declarations only; the private constructor keeps it from being instantiated.
   */
  private EltaTecApplication_HiltComponents() {
  }

  /**
   * Root component, one per application, built by the supplier in Hilt_EltaTecApplication. Besides
   * the application injector, it exposes entry points for the online-mode and location managers,
   * for fragment context handling, and for building the activity-retained and service components.
   * Code that is not itself injected can therefore reach these through the application.
   */
  @Component
  @Singleton
  public abstract static class SingletonC implements EltaTecApplication_GeneratedInjector,
      OnlineModeManagerEntryPoint,
      AppLocationManagerEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * This and the six builder modules below declare no bindings. DisableInstallInCheck lets them be
   * Dagger modules without an InstallIn target.
   */
  @dagger.Module
  @DisableInstallInCheck
  public interface ServiceCBuilderModule {
  }

  @dagger.Module
  @DisableInstallInCheck
  public interface ActivityRetainedCBuilderModule {
  }

  @dagger.Module
  @DisableInstallInCheck
  public interface ActivityCBuilderModule {
  }

  @dagger.Module
  @DisableInstallInCheck
  public interface ViewModelCBuilderModule {
  }

  @dagger.Module
  @DisableInstallInCheck
  public interface ViewCBuilderModule {
  }

  @dagger.Module
  @DisableInstallInCheck
  public interface FragmentCBuilderModule {
  }

  @dagger.Module
  @DisableInstallInCheck
  public interface ViewWithFragmentCBuilderModule {
  }

  /**
   * Activity-lifetime component holding MainActivity's injector. It also supplies the default view
   * model factories and the builders through which fragment and view components are made, so those
   * become its children.
   */
  @Subcomponent
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {

    /**
     * Builder that ActivityComponentManager reaches through ActivityRetainedC's entry point to
     * create one instance per activity.
     */
    @Subcomponent.Builder
    public abstract static interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * View-model-lifetime component; its entry point gives HiltViewModelFactory the view model
   * factories, and ViewModelScoped bindings are shared only within one view model.
   */
  @Subcomponent
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {

    @Subcomponent.Builder
    public abstract static interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * View-lifetime component for views hosted directly by an activity; it exposes no entry points
   * of its own.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {

    @Subcomponent.Builder
    public abstract static interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Fragment-lifetime component providing fragment view model factories and the builder for views
   * that live inside a fragment.
   */
  @Subcomponent
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {

    @Subcomponent.Builder
    public abstract static interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Shares ViewScoped with ViewC but is built from a fragment component, so views inside fragments
   * can reach fragment bindings.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {

    @Subcomponent.Builder
    public abstract static interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Activity-retained component. It outlives single activity instances across configuration
   * changes, so bindings scoped here are kept when the activity is recreated. It exposes the
   * activity builder and the retained lifecycle.
   */
  @Subcomponent
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {

    @Subcomponent.Builder
    public abstract static interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Service-lifetime component carrying the injectors for the three services, so each service
   * instance gets its own ServiceScoped bindings.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements FcGtIntentService_GeneratedInjector,
      GameLocationService_GeneratedInjector,
      LocationSharingService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {

    @Subcomponent.Builder
    public abstract static interface Builder extends ServiceComponentBuilder {
    }
  }

}
