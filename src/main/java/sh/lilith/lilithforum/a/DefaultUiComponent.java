/*
 * Supplies the empty default UiComponent that TitleBarManager installs when it is built.
 */
package sh.lilith.lilithforum.a;

final class DefaultUiComponent implements TitleBarManager.UiComponent {


}
