package com.gardatia.emm.framework.flux;

import java.util.Set;

public class FluxFactoryStore extends StoreLoader {

  public FluxFactoryStore(Set<? extends Class<?>> classes) {
    super(classes);
    // Caching is off, so each request builds the store again, with calls limited to one per 1000
    // ms.
    cacheEnabled = false;
    setUpdateThrottle(1000L);
  }

  @Override
  protected Object createStore(Class<?> clazz) {
    return Flux.dump(clazz);
  }
}
