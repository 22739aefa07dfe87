/*
 * Declares an abstract subclass of BaseComponent that adds no members.
 */
package app.base;

import app.core.BaseComponent;

/**
 * Being abstract, it cannot be instantiated, only subclassed.
 */
public abstract class AbstractBaseComponent extends BaseComponent {
}
