package unnamed;

public final class SettingsHolder
{
    public SettingsHolder(Settings s)
    {
    }
}
