/*
 * Declares an abstract BaseComponent subclass with an empty body, inheriting all behavior
 * unchanged.
 */
package app.core;

import base.BaseComponent;

public abstract class BaseBinder extends BaseComponent {
}
