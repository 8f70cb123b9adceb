/*
 * Declares a single method that maps one action object to another.
 */
package com.gardatia.emm.framework.flux;

interface ActionTransformer {
    Object transform(Object action);
}
