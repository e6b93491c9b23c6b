/*
 * Final class whose only member is a constructor taking an OptionsStore, with an empty body.
 */
package unnamed;

public final class SettingsHolder
{
    public SettingsHolder(OptionsStore s)
    {
    }
}
