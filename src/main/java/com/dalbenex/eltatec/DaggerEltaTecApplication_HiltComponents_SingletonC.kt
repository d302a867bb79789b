/*
 * Wires the app's object graph for Hilt as a tree of components. SingletonCImpl holds one lazily
 * built instance of each shared service, and the retained, activity, fragment, view, service and
 * ViewModel components below it reach back to it for those instances. Each builder stores the
 * Android object it is given, refuses build() until that object is set, and passes on nothing but
 * parent components. Singleton bindings are SwitchingProviders picked by an integer id and wrapped
 * in DoubleCheck, so each is built on its first get() and reused after that. ViewModel providers
 * are not wrapped, so every get() builds a new ViewModel and a new repository.
 */
package com.dalbenex.eltatec

import android.app.Activity
import android.app.Service
import android.content.Context
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.data.remote.RemoteData
import com.dalbenex.eltatec.data.remote.ServiceCreator
import com.dalbenex.eltatec.data.remote.TokenRefreshCoordinator
import com.dalbenex.eltatec.data.repository.ChatRepository
import com.dalbenex.eltatec.data.repository.LoginRepository
import com.dalbenex.eltatec.data.repository.MainRepository
import com.dalbenex.eltatec.data.websocket.service.CheckinServiceImpl
import com.dalbenex.eltatec.data.websocket.service.ContactService
import com.dalbenex.eltatec.data.websocket.service.ContactServiceImpl
import com.dalbenex.eltatec.data.websocket.service.EventServiceImpl
import com.dalbenex.eltatec.data.websocket.service.ExperienceServiceImpl
import com.dalbenex.eltatec.data.websocket.service.OnlineModeManager
import com.dalbenex.eltatec.data.websocket.service.PlanetServiceImpl
import com.dalbenex.eltatec.data.websocket.service.SmartUploadService
import com.dalbenex.eltatec.data.websocket.service.SmartUploadServiceImpl
import com.dalbenex.eltatec.data.websocket.service.SquareService
import com.dalbenex.eltatec.data.websocket.service.SquareServiceImpl
import com.dalbenex.eltatec.data.websocket.service.StudioService
import com.dalbenex.eltatec.data.websocket.service.StudioServiceImpl
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService
import com.dalbenex.eltatec.data.websocket.service.UserService
import com.dalbenex.eltatec.data.websocket.service.UserServiceImpl
import com.dalbenex.eltatec.di.AppModule
import com.dalbenex.eltatec.di.AppModule_ProvideBusinessDataCacheFactory
import com.dalbenex.eltatec.di.AppModule_ProvideCoroutineContextFactory
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.service.GameActivityNotifications
import com.dalbenex.eltatec.service.GameLocationService
import com.dalbenex.eltatec.service.GameLocationService_MembersInjector
import com.dalbenex.eltatec.service.LocationSharingService
import com.dalbenex.eltatec.service.LocationSharingService_MembersInjector
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.login.LoginViewModel
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainActivity_MembersInjector
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.components.ViewComponent
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.components.ViewWithFragmentComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.builders.ViewComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DaggerGenerated
import dagger.internal.DoubleCheck
import dagger.internal.IdentifierNameString
import dagger.internal.LazyClassKeyMap
import dagger.internal.Preconditions
import dagger.internal.Provider

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Outer holder with no state of its own; the nested components and builders refer to one another
 * through it by qualified name.
 */
@DaggerGenerated
class DaggerEltaTecApplication_HiltComponents_SingletonC {
  /**
   * Starts a retained component under the singleton; savedStateHandleHolder() has to be called
   * before build().
   */
  class ActivityRetainedCBuilder(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl
  ) : EltaTecApplication_HiltComponents.ActivityRetainedC.Builder {
    var savedStateHandleHolder: SavedStateHandleHolder? = null

    override fun savedStateHandleHolder(savedStateHandleHolder: SavedStateHandleHolder): ActivityRetainedComponentBuilder {
      this.savedStateHandleHolder = savedStateHandleHolder
      return this
    }

    override fun build(): ActivityRetainedComponent {
      // checkNotNull throws IllegalStateException naming SavedStateHandleHolder if the setter was
      // never called; only the singleton component is handed to the new retained component.
      checkNotNull(savedStateHandleHolder) { "${SavedStateHandleHolder::class.java.canonicalName} must be set" }
      return DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCImpl(singletonCImpl)
    }
  }

  /**
   * Starts a service component; build() requires service() to have been called first.
   */
  class ServiceCBuilder(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl
  ) : EltaTecApplication_HiltComponents.ServiceC.Builder {
    var service: Service? = null

    override fun service(service: Service): ServiceComponentBuilder {
      this.service = service
      return this
    }

    override fun build(): ServiceComponent {
      // Throws IllegalStateException naming Service when no service was set; the new component
      // receives only the singleton.
      checkNotNull(service) { "${Service::class.java.canonicalName} must be set" }
      return DaggerEltaTecApplication_HiltComponents_SingletonC.ServiceCImpl(singletonCImpl)
    }
  }

  /**
   * Scope above single Activity instances: it keeps one ActivityRetainedLifecycle and passes
   * itself into every ActivityCBuilder it makes.
   */
  class ActivityRetainedCImpl(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl
  ) : EltaTecApplication_HiltComponents.ActivityRetainedC() {
    val activityRetainedCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCImpl =
        this

    /**
     * DoubleCheck runs the lifecycle factory on the first get() and returns that same object on
     * every later call in this component.
     */
    val activityRetainedLifecycleProvider: Provider<ActivityRetainedLifecycle> =
        DoubleCheck.provider<ActivityRetainedLifecycle>(SwitchingProvider<ActivityRetainedLifecycle>())

    override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = activityRetainedLifecycleProvider.get()

    /**
     * Each call makes a new builder carrying this retained component, so every activity component
     * built from it points back here.
     */
    override fun activityComponentBuilder(): ActivityComponentBuilder =
        DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityCBuilder(singletonCImpl, activityRetainedCImpl)

    /**
     * Has a single binding, so get() takes no id and goes straight to the lifecycle factory; the
     * unchecked cast holds because T is ActivityRetainedLifecycle wherever this is used.
     */
    class SwitchingProvider<T> : Provider<T> {
      @Suppress("UNCHECKED_CAST")
      override fun `get`(): T {
        return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle() as T
      }
    }
  }

  /**
   * Per-activity component; it carries both ancestors so the fragment and ViewModel builders it
   * makes can reach singleton services and the retained scope.
   */
  class ActivityCImpl(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl,
    val activityRetainedCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCImpl
  ) : EltaTecApplication_HiltComponents.ActivityC() {
    val activityCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityCImpl =
        this

    /**
     * Hands all three levels down, so a fragment component can delegate ViewModel creation to this
     * activity.
     */
    override fun fragmentComponentBuilder(): FragmentComponentBuilder =
        DaggerEltaTecApplication_HiltComponents_SingletonC.FragmentCBuilder(singletonCImpl,
        activityRetainedCImpl, activityCImpl)

    /**
     * View components get no parent references and have no bindings, so nothing is injected
     * through them.
     */
    override fun viewComponentBuilder(): ViewComponentBuilder =
        DaggerEltaTecApplication_HiltComponents_SingletonC.ViewCBuilder()

    /**
     * Lists the ViewModel classes Hilt may create, keyed by class name string and matched against
     * Class keys by LazyClassKeyMap; the four names must match getHiltViewModelMap in
     * ViewModelCImpl entry for entry.
     */
    override fun getViewModelKeys(): Map<Class<*>,Boolean> = LazyClassKeyMap.of(ImmutableMap.of("com.dalbenex.eltatec.ui.component.chat.ChatViewModel",
        true, "com.dalbenex.eltatec.ui.component.login.LoginViewModel", true,
        "com.dalbenex.eltatec.ui.component.main.MainViewModel", true,
        "com.dalbenex.eltatec.ui.component.main.PlanetViewModel", true))

    /**
     * Each call returns a fresh builder tied to this activity's singleton and retained components.
     */
    override fun getViewModelComponentBuilder(): ViewModelComponentBuilder =
        DaggerEltaTecApplication_HiltComponents_SingletonC.ViewModelCBuilder(singletonCImpl,
        activityRetainedCImpl)

    /**
     * Hands the key set and a new ViewModelCBuilder to Hilt's default factory, so ViewModels
     * requested from this activity are built from those two.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(),
        DaggerEltaTecApplication_HiltComponents_SingletonC.ViewModelCBuilder(singletonCImpl,
        activityRetainedCImpl))

    /**
     * Sets the activity's gameNotifications from the singleton provider, so MainActivity and
     * GameLocationService receive the same GameActivityNotifications object.
     */
    override fun inject(arg0: MainActivity) {
      MainActivity_MembersInjector.injectGameNotifications(arg0,
          singletonCImpl.gameActivityNotificationsProvider.get())
    }

    @IdentifierNameString
    class LazyClassKeyProvider {
      companion object {
        const val EMPTY: Int = 0
      }
    }
  }

  /**
   * Fragment builder; it carries all three ancestors even though FragmentCImpl stores only the
   * activity one.
   */
  class FragmentCBuilder(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl,
    val activityRetainedCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCImpl,
    val activityCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityCImpl
  ) : EltaTecApplication_HiltComponents.FragmentC.Builder {
    var fragment: Fragment? = null

    override fun fragment(fragment: Fragment): FragmentComponentBuilder {
      this.fragment = fragment
      return this
    }

    override fun build(): FragmentComponent {
      // Throws IllegalStateException naming Fragment if fragment() was not called.
      checkNotNull(fragment) { "${Fragment::class.java.canonicalName} must be set" }
      return DaggerEltaTecApplication_HiltComponents_SingletonC.FragmentCImpl(singletonCImpl,
          activityRetainedCImpl, activityCImpl)
    }
  }

  /**
   * Has no bindings; it exists so ViewWithFragmentCBuilder has something to return.
   */
  class ViewWithFragmentCImpl : EltaTecApplication_HiltComponents.ViewWithFragmentC()

  /**
   * Fragment scope with no bindings of its own; it keeps only activityCImpl.
   */
  class FragmentCImpl(
    singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl,
    activityRetainedCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCImpl,
    val activityCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityCImpl
  ) : EltaTecApplication_HiltComponents.FragmentC() {
    override fun viewWithFragmentComponentBuilder(): ViewWithFragmentComponentBuilder =
        DaggerEltaTecApplication_HiltComponents_SingletonC.ViewWithFragmentCBuilder()

    /**
     * Delegates to the activity, so ViewModels requested from a fragment use the same four keys
     * and the same singleton graph as the activity's.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        activityCImpl.getHiltInternalFactoryFactory()
  }

  /**
   * Has no bindings; ViewCBuilder returns a new one per build.
   */
  class ViewCImpl : EltaTecApplication_HiltComponents.ViewC()

  class ViewCBuilder : EltaTecApplication_HiltComponents.ViewC.Builder {
    var view: View? = null

    override fun view(view: View): ViewComponentBuilder {
      this.view = view
      return this
    }

    override fun build(): ViewComponent {
      // Throws IllegalStateException naming View if view() was not called; the view itself is not
      // passed on.
      checkNotNull(view) { "${View::class.java.canonicalName} must be set" }
      return DaggerEltaTecApplication_HiltComponents_SingletonC.ViewCImpl()
    }
  }

  /**
   * Fills service fields from singleton providers, so a service sees the same objects the activity
   * and ViewModels see.
   */
  class ServiceCImpl(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl
  ) : EltaTecApplication_HiltComponents.ServiceC() {
    /**
     * AppLocationManager is fetched first. If GameActivityNotifications (id 5) is then built for
     * the first time, its own request for AppLocationManager finds the cached one and receives
     * that same object.
     */
    override fun injectGameLocationService(gameLocationService: GameLocationService) {
      GameLocationService_MembersInjector.injectLocationManager(gameLocationService,
          singletonCImpl.appLocationManagerProvider.get())
      GameLocationService_MembersInjector.injectGameNotifications(gameLocationService,
          singletonCImpl.gameActivityNotificationsProvider.get())
    }

    /**
     * Gets the same AppLocationManager that GameLocationService and OnlineModeManager hold.
     */
    override fun injectLocationSharingService(locationSharingService: LocationSharingService) {
      LocationSharingService_MembersInjector.injectAppLocationManager(locationSharingService,
          singletonCImpl.appLocationManagerProvider.get())
    }
  }

  /**
   * Collects the SavedStateHandle and ViewModelLifecycle; build() requires both and then passes on
   * only the two ancestor components.
   */
  class ViewModelCBuilder(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl,
    val activityRetainedCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCImpl
  ) : EltaTecApplication_HiltComponents.ViewModelC.Builder {
    var savedStateHandle: SavedStateHandle? = null

    var viewModelLifecycle: ViewModelLifecycle? = null

    override fun savedStateHandle(handle: SavedStateHandle): ViewModelComponentBuilder {
      this.savedStateHandle = handle
      return this
    }

    override fun viewModelLifecycle(viewModelLifecycle: ViewModelLifecycle): ViewModelComponentBuilder {
      this.viewModelLifecycle = viewModelLifecycle
      return this
    }

    override fun build(): ViewModelComponent {
      // Checked in order, so a builder missing both values reports SavedStateHandle first.
      checkNotNull(savedStateHandle) { "${SavedStateHandle::class.java.canonicalName} must be set" }
      checkNotNull(viewModelLifecycle) { "${ViewModelLifecycle::class.java.canonicalName} must be set" }
      return DaggerEltaTecApplication_HiltComponents_SingletonC.ViewModelCImpl(singletonCImpl,
          activityRetainedCImpl)
    }
  }

  /**
   * Holds four providers, one per Hilt ViewModel, with ids 0 to 3. None is wrapped in DoubleCheck,
   * so each get() builds a new ViewModel together with new repository objects.
   */
  class ViewModelCImpl(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl,
    activityRetainedCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCImpl
  ) : EltaTecApplication_HiltComponents.ViewModelC() {
    val chatViewModelProvider: Provider<ChatViewModel> =
        SwitchingProvider<ChatViewModel>(singletonCImpl, this, 0)

    val loginViewModelProvider: Provider<LoginViewModel> =
        SwitchingProvider<LoginViewModel>(singletonCImpl, this, 1)

    val mainViewModelProvider: Provider<MainViewModel> =
        SwitchingProvider<MainViewModel>(singletonCImpl, this, 2)

    val planetViewModelProvider: Provider<PlanetViewModel> =
        SwitchingProvider<PlanetViewModel>(singletonCImpl, this, 3)

    /**
     * The casts let the four typed providers sit in one map of Provider<ViewModel>; they hold
     * because each of the four classes is a ViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getHiltViewModelMap(): Map<Class<*>,javax.inject.Provider<ViewModel>> =
        LazyClassKeyMap.of(ImmutableMap.of<String, javax.inject.Provider<ViewModel>>("com.dalbenex.eltatec.ui.component.chat.ChatViewModel",
        (chatViewModelProvider as javax.inject.Provider<ViewModel>), "com.dalbenex.eltatec.ui.component.login.LoginViewModel",
        (loginViewModelProvider as javax.inject.Provider<ViewModel>),
        "com.dalbenex.eltatec.ui.component.main.MainViewModel",
        (mainViewModelProvider as javax.inject.Provider<ViewModel>),
        "com.dalbenex.eltatec.ui.component.main.PlanetViewModel",
        (planetViewModelProvider as javax.inject.Provider<ViewModel>)))

    /**
     * Empty, so none of the four ViewModels is created through an assisted factory.
     */
    override fun getHiltViewModelAssistedMap(): Map<Class<*>,Any> = ImmutableMap.of()

    /**
     * Picks what to build by id, matching the fields above: 0 chat, 1 login, 2 main, 3 planet. Any
     * other id throws AssertionError, so a new ViewModel needs both a new id here and a new field.
     */
    class SwitchingProvider<T>(
      val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl,
      val viewModelCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ViewModelCImpl,
      val id: Int
    ) : Provider<T> {
      @Suppress("UNCHECKED_CAST")
      override fun `get`(): T {
        when (id) {
          0 -> {
            // createRemoteData makes a new RemoteData on each call around the single
            // ServiceCreator, and LocalData is new too. Two ChatViewModels therefore share only
            // the coroutine context, the token coordinator and the ServiceCreator.
            val remoteData: RemoteData = singletonCImpl.createRemoteData()
            val localData: LocalData = LocalData()
            val context: CoroutineContext = singletonCImpl.coroutineContextProvider.get()
            val coordinator: TokenRefreshCoordinator = singletonCImpl.tokenRefreshCoordinatorProvider.get()
            val repository: ChatRepository = ChatRepository(remoteData, localData, context,
                coordinator)
            val output: ChatViewModel = ChatViewModel(repository)
            return output as T
          }

          1 -> {
            val remoteData: RemoteData = singletonCImpl.createRemoteData()
            val localData: LocalData = LocalData()
            val context: CoroutineContext = singletonCImpl.coroutineContextProvider.get()
            // The login repository takes no TokenRefreshCoordinator, only the data sources and the
            // context.
            val repository: LoginRepository = LoginRepository(remoteData, localData, context)
            val output: LoginViewModel = LoginViewModel(repository)
            return output as T
          }

          2 -> {
            val remoteData: RemoteData = singletonCImpl.createRemoteData()
            val localData: LocalData = LocalData()
            val context: CoroutineContext = singletonCImpl.coroutineContextProvider.get()
            val coordinator: TokenRefreshCoordinator = singletonCImpl.tokenRefreshCoordinatorProvider.get()
            // This MainRepository belongs to this ViewModel alone and is separate from the one
            // inside the OnlineModeManager singleton (id 0), though both hold the same
            // TokenRefreshCoordinator.
            val repository: MainRepository = MainRepository(remoteData, localData, context,
                coordinator)
            // The providers hand out Impl singletons, passed here under their interface types;
            // every MainViewModel receives the same service objects.
            val squareService: SquareService = singletonCImpl.squareServiceProvider.get()
            val contactService: ContactService = singletonCImpl.contactServiceProvider.get()
            val studioService: StudioService = singletonCImpl.studioServiceProvider.get()
            val smartUploadService: SmartUploadService =
                singletonCImpl.smartUploadServiceProvider.get()
            val unifiedContentService: UnifiedContentService =
                singletonCImpl.unifiedContentServiceProvider.get()
            val businessDataCache: BusinessDataCache = singletonCImpl.businessDataCacheProvider.get()
            val onlineModeManager: OnlineModeManager = singletonCImpl.onlineModeManagerProvider.get()
            val userService: UserService = singletonCImpl.userServiceProvider.get()
            // Nine constructor arguments in a fixed order; an added dependency has to be fetched
            // above and placed at the matching position.
            val output: MainViewModel = MainViewModel(repository, squareService, contactService,
                studioService, smartUploadService, unifiedContentService, businessDataCache,
                onlineModeManager, userService)
            return output as T
          }

          // No repository here, only singletons. The UnifiedContentService passed in is the same
          // object already wrapped by PlanetServiceImpl (id 13) and CheckinServiceImpl (id 14),
          // since both take id 7.
          3 -> {
            val planetService: PlanetServiceImpl = singletonCImpl.planetServiceProvider.get()
            val checkinService: CheckinServiceImpl = singletonCImpl.checkinServiceProvider.get()
            val experienceService: ExperienceServiceImpl =
                singletonCImpl.experienceServiceProvider.get()
            val businessDataCache: BusinessDataCache = singletonCImpl.businessDataCacheProvider.get()
            val unifiedContentService: UnifiedContentService =
                singletonCImpl.unifiedContentServiceProvider.get()
            val eventService: EventServiceImpl = singletonCImpl.eventServiceProvider.get()
            val output: PlanetViewModel = PlanetViewModel(planetService, checkinService,
                experienceService, businessDataCache, unifiedContentService, eventService)
            return output as T
          }

          else -> throw AssertionError(id)
        }
      }
    }

    @IdentifierNameString
    class LazyClassKeyProvider {
      companion object {
        const val EMPTY: Int = 0
      }
    }
  }

  /**
   * Builder for views inside fragments; like ViewCBuilder it carries no parent components.
   */
  class ViewWithFragmentCBuilder :
      EltaTecApplication_HiltComponents.ViewWithFragmentC.Builder {
    var view: View? = null

    override fun view(view: View): ViewWithFragmentComponentBuilder {
      this.view = view
      return this
    }

    override fun build(): ViewWithFragmentComponent {
      // Throws IllegalStateException naming View when no view was set.
      checkNotNull(view) { "${View::class.java.canonicalName} must be set" }
      return DaggerEltaTecApplication_HiltComponents_SingletonC.ViewWithFragmentCImpl()
    }
  }

  /**
   * Started from ActivityRetainedCImpl.activityComponentBuilder(), which supplies both ancestors.
   */
  class ActivityCBuilder(
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl,
    val activityRetainedCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCImpl
  ) : EltaTecApplication_HiltComponents.ActivityC.Builder {
    var activity: Activity? = null

    override fun activity(activity: Activity): ActivityComponentBuilder {
      this.activity = activity
      return this
    }

    override fun build(): ActivityComponent {
      // Throws IllegalStateException naming Activity if activity() was not called; only the two
      // ancestors reach ActivityCImpl.
      checkNotNull(activity) { "${Activity::class.java.canonicalName} must be set" }
      return DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityCImpl(singletonCImpl,
          activityRetainedCImpl)
    }
  }

  /**
   * Carries the AppModule and ApplicationContextModule that SingletonCImpl takes as constructor
   * arguments; both start as null.
   */
  class Builder {
    var appModule: AppModule? = null

    var applicationContextModule: ApplicationContextModule? = null
  }

  /**
   * Root component. Each provider field is a DoubleCheck around a SwitchingProvider id, so each
   * shared object is made once, on its first get(), and the same object goes to every lower
   * component afterwards.
   */
  class SingletonCImpl(
    appModule: AppModule,
    contextModule: ApplicationContextModule
  ) : EltaTecApplication_HiltComponents.SingletonC() {
    /**
     * Self reference handed to SwitchingProviders and child builders.
     */
    val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl =
        this

    val contextModule: ApplicationContextModule

    val appModule: AppModule

    val appLocationManagerProvider: Provider<AppLocationManager>

    val tokenRefreshCoordinatorProvider: Provider<TokenRefreshCoordinator>

    val serviceCreatorProvider: Provider<ServiceCreator>

    val coroutineContextProvider: Provider<CoroutineContext>

    val onlineModeManagerProvider: Provider<OnlineModeManager>

    val gameActivityNotificationsProvider: Provider<GameActivityNotifications>

    val unifiedContentServiceProvider: Provider<UnifiedContentService>

    val squareServiceProvider: Provider<SquareServiceImpl>

    val contactServiceProvider: Provider<ContactServiceImpl>

    val studioServiceProvider: Provider<StudioServiceImpl>

    val smartUploadServiceProvider: Provider<SmartUploadServiceImpl>

    val businessDataCacheProvider: Provider<BusinessDataCache>

    val userServiceProvider: Provider<UserServiceImpl>

    val planetServiceProvider: Provider<PlanetServiceImpl>

    val checkinServiceProvider: Provider<CheckinServiceImpl>

    val experienceServiceProvider: Provider<ExperienceServiceImpl>

    val eventServiceProvider: Provider<EventServiceImpl>

    /**
     * Only wraps providers and constructs nothing, so the fields may be assigned in any order as
     * long as all are set before the first get(). Ids follow the switch below, not this order:
     * tokenRefreshCoordinatorProvider is id 3 though assigned second.
     */
    init {
      this.contextModule = contextModule
      this.appModule = appModule
      this.appLocationManagerProvider =
          DoubleCheck.provider<AppLocationManager>(SwitchingProvider<AppLocationManager>(singletonCImpl,
          1))
      this.tokenRefreshCoordinatorProvider =
          DoubleCheck.provider<TokenRefreshCoordinator>(SwitchingProvider<TokenRefreshCoordinator>(singletonCImpl,
          3))
      this.serviceCreatorProvider =
          DoubleCheck.provider<ServiceCreator>(SwitchingProvider<ServiceCreator>(singletonCImpl,
          2))
      this.coroutineContextProvider =
          DoubleCheck.provider<CoroutineContext>(SwitchingProvider<CoroutineContext>(singletonCImpl,
          4))
      this.onlineModeManagerProvider =
          DoubleCheck.provider<OnlineModeManager>(SwitchingProvider<OnlineModeManager>(singletonCImpl,
          0))
      this.gameActivityNotificationsProvider =
          DoubleCheck.provider<GameActivityNotifications>(SwitchingProvider<GameActivityNotifications>(singletonCImpl,
          5))
      this.unifiedContentServiceProvider =
          DoubleCheck.provider<UnifiedContentService>(SwitchingProvider<UnifiedContentService>(singletonCImpl,
          7))
      this.squareServiceProvider =
          DoubleCheck.provider<SquareServiceImpl>(SwitchingProvider<SquareServiceImpl>(singletonCImpl,
          6))
      this.contactServiceProvider =
          DoubleCheck.provider<ContactServiceImpl>(SwitchingProvider<ContactServiceImpl>(singletonCImpl,
          8))
      this.studioServiceProvider =
          DoubleCheck.provider<StudioServiceImpl>(SwitchingProvider<StudioServiceImpl>(singletonCImpl,
          9))
      this.smartUploadServiceProvider =
          DoubleCheck.provider<SmartUploadServiceImpl>(SwitchingProvider<SmartUploadServiceImpl>(singletonCImpl,
          10))
      this.businessDataCacheProvider =
          DoubleCheck.provider<BusinessDataCache>(SwitchingProvider<BusinessDataCache>(singletonCImpl,
          11))
      this.userServiceProvider =
          DoubleCheck.provider<UserServiceImpl>(SwitchingProvider<UserServiceImpl>(singletonCImpl,
          12))
      this.planetServiceProvider =
          DoubleCheck.provider<PlanetServiceImpl>(SwitchingProvider<PlanetServiceImpl>(singletonCImpl,
          13))
      this.checkinServiceProvider =
          DoubleCheck.provider<CheckinServiceImpl>(SwitchingProvider<CheckinServiceImpl>(singletonCImpl,
          14))
      this.experienceServiceProvider =
          DoubleCheck.provider<ExperienceServiceImpl>(SwitchingProvider<ExperienceServiceImpl>(singletonCImpl,
          15))
      this.eventServiceProvider =
          DoubleCheck.provider<EventServiceImpl>(SwitchingProvider<EventServiceImpl>(singletonCImpl,
          16))
    }

    /**
     * Returns the cached AppLocationManager, the same one services, notifications and
     * OnlineModeManager receive.
     */
    override fun getAppLocationManager(): AppLocationManager = appLocationManagerProvider.get()

    override fun getOnlineModeManager(): OnlineModeManager = onlineModeManagerProvider.get()

    /**
     * Not cached: each call wraps the single ServiceCreator in a new RemoteData. The first call
     * anywhere builds ServiceCreator and, through it, TokenRefreshCoordinator.
     */
    fun createRemoteData(): RemoteData = RemoteData(serviceCreatorProvider.get())

    /**
     * An empty set leaves Hilt's fragment getContext behaviour at its default.
     */
    override fun getDisableFragmentGetContextFix(): Set<Boolean> = ImmutableSet.of()

    /**
     * A new retained builder per call, each bound to this singleton.
     */
    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder = DaggerEltaTecApplication_HiltComponents_SingletonC.ActivityRetainedCBuilder(singletonCImpl)

    /**
     * A new service builder per call; ServiceCImpl only reads singleton providers.
     */
    override fun serviceComponentBuilder(): ServiceComponentBuilder = DaggerEltaTecApplication_HiltComponents_SingletonC.ServiceCBuilder(singletonCImpl)

    /**
     * Builds singleton ids 0 to 16. DoubleCheck in init makes each branch run at most once, and a
     * branch that needs another singleton goes through that singleton's provider so it gets the
     * cached instance.
     */
    class SwitchingProvider<T>(
      val singletonCImpl: DaggerEltaTecApplication_HiltComponents_SingletonC.SingletonCImpl,
      val id: Int
    ) : Provider<T> {
      @Suppress("UNCHECKED_CAST")
      override fun `get`(): T {
        when (id) {
          // On a cold graph this builds AppLocationManager (id 1), then createRemoteData asks for
          // ServiceCreator (id 2), which builds TokenRefreshCoordinator (id 3), then the context
          // (id 4). The manager gets its own MainRepository.
          0 -> {
            val legacyServerDateFormat: Any? = OnlineModeManager.LEGACY_SERVER_DATE_FORMAT
            val manager: AppLocationManager = singletonCImpl.appLocationManagerProvider.get()
            val remoteData: RemoteData = singletonCImpl.createRemoteData()
            val localData: LocalData = LocalData()
            val context: CoroutineContext = singletonCImpl.coroutineContextProvider.get()
            val coordinator: TokenRefreshCoordinator = singletonCImpl.tokenRefreshCoordinatorProvider.get()
            val repository: MainRepository = MainRepository(remoteData, localData, context,
                coordinator)
            val output: OnlineModeManager = OnlineModeManager(manager, repository)
            return output as T
          }

          1 -> {
            // Both the application Context and a new LocalData go into the one AppLocationManager.
            val context: Context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.contextModule)
            val localData: LocalData = LocalData()
            val output: AppLocationManager = AppLocationManager(context, localData)
            return output as T
          }

          2 -> {
            // Because ServiceCreator needs the coordinator, asking for ServiceCreator first builds
            // TokenRefreshCoordinator; repositories then receive that same coordinator.
            val coordinator: TokenRefreshCoordinator = singletonCImpl.tokenRefreshCoordinatorProvider.get()
            val output: ServiceCreator = ServiceCreator(coordinator)
            return output as T
          }

          3 -> {
            val proactiveRefreshAgeMs: Long = TokenRefreshCoordinator.PROACTIVE_REFRESH_AGE_MS
            val localData: LocalData = LocalData()
            // Takes only a new LocalData; through DoubleCheck this is the one coordinator the
            // graph makes.
            val output: TokenRefreshCoordinator = TokenRefreshCoordinator(localData)
            return output as T
          }

          4 -> {
            // AppModule's Dispatchers.IO becomes the CoroutineContext handed to every repository
            // built in this component.
            val output: CoroutineContext = AppModule_ProvideCoroutineContextFactory.provideCoroutineContext(singletonCImpl.appModule)
            return output as T
          }

          5 -> {
            // Shares the cached AppLocationManager with the services and OnlineModeManager.
            val context: Context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.contextModule)
            val manager: AppLocationManager = singletonCImpl.appLocationManagerProvider.get()
            val output: GameActivityNotifications = GameActivityNotifications(context, manager)
            return output as T
          }

          6 -> {
            // Wraps the single UnifiedContentService; ids 13 and 14 wrap that same object.
            val unifiedContentService: UnifiedContentService = singletonCImpl.unifiedContentServiceProvider.get()
            val output: SquareServiceImpl = SquareServiceImpl(unifiedContentService)
            return output as T
          }

          7 -> {
            // Takes no arguments. SquareServiceImpl, PlanetServiceImpl, CheckinServiceImpl and
            // both MainViewModel and PlanetViewModel receive this one instance.
            val output: UnifiedContentService = UnifiedContentService()
            return output as T
          }

          8 -> {
            // Ids 8, 9, 10, 12, 15 and 16 construct their services with no arguments, so building
            // them never triggers another provider.
            val output: ContactServiceImpl = ContactServiceImpl()
            return output as T
          }

          9 -> {
            val output: StudioServiceImpl = StudioServiceImpl()
            return output as T
          }

          10 -> {
            val output: SmartUploadServiceImpl = SmartUploadServiceImpl()
            return output as T
          }

          11 -> {
            // The module instance passed to SingletonCImpl is reused here, so the cache is built
            // from the same AppModule that supplies the coroutine context.
            val appModule: AppModule = singletonCImpl.appModule
            val context: Context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.contextModule)
            // The cache file is a child named business_cache directly under the app's private
            // files directory (AppModule). Renaming it means data written under the old name is no
            // longer read.
            val output: BusinessDataCache = AppModule_ProvideBusinessDataCacheFactory.provideBusinessDataCache(appModule, context)
            return output as T
          }

          12 -> {
            val output: UserServiceImpl = UserServiceImpl()
            return output as T
          }

          13 -> {
            val unifiedContentService: UnifiedContentService = singletonCImpl.unifiedContentServiceProvider.get()
            val output: PlanetServiceImpl = PlanetServiceImpl(unifiedContentService)
            return output as T
          }

          14 -> {
            val unifiedContentService: UnifiedContentService = singletonCImpl.unifiedContentServiceProvider.get()
            val output: CheckinServiceImpl = CheckinServiceImpl(unifiedContentService)
            return output as T
          }

          15 -> {
            val output: ExperienceServiceImpl = ExperienceServiceImpl()
            return output as T
          }

          16 -> {
            // Last valid id; any id above 16 reaches the AssertionError branch.
            val output: EventServiceImpl = EventServiceImpl()
            return output as T
          }

          else -> throw AssertionError(id)
        }
      }
    }
  }
}
