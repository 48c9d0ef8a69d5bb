/*
 * Dagger 1 adapter for ApplicationModule, registering its two @Provides methods with the object
 * graph. The constructor passes the injectable classes as "members/" keys and marks the module
 * complete and library. getBindings adds one ProvidesBinding per provided type, keyed by its class
 * name. Each binding's get() calls the matching provide method on the module instance it was built
 * with.
 */
package de.evrizo.im.injection;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import de.evrizo.im.ads.AdsConfigManager;
import de.evrizo.im.ads.AdsManager;

import javax.inject.Provider;

/** A manager of modules and factory for method binders for {@code de.evrizo.im.injection.ApplicationModule}. */
public final class ApplicationModule$$ModuleAdapter
  extends ModuleAdapter<ApplicationModule> {
  /**
   * These keys match the injects list on ApplicationModule, one "members/" entry per class.
   */
  private static final String[] INJECTS = { "members/de.evrizo.im.newvisual.ads.AdsBaseFragmentActivity", "members/de.evrizo.im.visual.PhoneMainActivity", "members/de.evrizo.im.newvisual.ads.AdsFragment", "members/de.evrizo.im.newvisual.ChatFragment", "members/de.evrizo.im.visual.TabletMainActivity", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ApplicationModule$$ModuleAdapter() {
    super(de.evrizo.im.injection.ApplicationModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        true /*complete*/,
        true /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup bindings, ApplicationModule module) {
    // Binding keys are the fully qualified class names, which is how injection points for
    // AdsManager and AdsConfigManager are matched.
    bindings.contributeProvidesBinding("de.evrizo.im.ads.AdsManager", new ProvideAdsManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("de.evrizo.im.ads.AdsConfigManager", new ProvideAdsConfigManagerProvidesAdapter(module));
  }

  /** Provides de.evrizo.im.ads.AdsManager */
  public static final class ProvideAdsManagerProvidesAdapter extends ProvidesBinding<AdsManager>
      implements Provider<AdsManager> {
    private final ApplicationModule module;

    public ProvideAdsManagerProvidesAdapter(ApplicationModule module) {
      // The true argument marks the binding as a singleton, in line with @Singleton on
      // provideAdsManager. The last two strings name the module class and method.
      super("de.evrizo.im.ads.AdsManager", true, "de.evrizo.im.injection.ApplicationModule", "provideAdsManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AdsManager get() {
      // The module always returns the same field, so repeated calls yield one AdsManager.
      return module.provideAdsManager();
    }
  }

  /** Provides de.evrizo.im.ads.AdsConfigManager */
  public static final class ProvideAdsConfigManagerProvidesAdapter extends ProvidesBinding<AdsConfigManager>
      implements Provider<AdsConfigManager> {
    private final ApplicationModule module;

    public ProvideAdsConfigManagerProvidesAdapter(ApplicationModule module) {
      super("de.evrizo.im.ads.AdsConfigManager", true, "de.evrizo.im.injection.ApplicationModule", "provideAdsConfigManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AdsConfigManager get() {
      // Delegates to the module, which returns the AdsConfigManager it created in its constructor.
      return module.provideAdsConfigManager();
    }
  }
}
