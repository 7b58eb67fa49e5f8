/*
 * Chooses the set of port groups for a device. On first use it scans the classpath for every other
 * ConfigurationObjectProviderFactory under this package and asks each one. If none yields a
 * provider, it falls back to a built-in table keyed by model name. A revision check in that table
 * drops the temperature group for older AHR8-E and AHR16-E revisions. Every group built here
 * starts inactive.
 */
package cz.ralsato.conftool.configuration;

import cz.ralsato.conftool.device.Device;
import cz.ralsato.conftool.device.Version;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;

public class BasicConfigurationObjectProviderFactory implements ConfigurationObjectProviderFactory{

    /**
     * Revisions below this value get the layouts without a temperature group.
     */
    private static final int TEMPERATURE_REVISION = 22;

    /**
     * Null until the first getConfigurationObjectProvider call runs init.
     */
    private List<ConfigurationObjectProviderFactory> configurationObjectProviderFactories;

    private void init() throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // The list is assigned before scanning. If instantiation fails part-way, the list stays
        // non-null with the factories added so far, and init is not run again.
        this.configurationObjectProviderFactories = new ArrayList<>();
        Reflections reflections = new Reflections(BasicConfigurationObjectProviderFactory.class.getPackage().getName());
        Set<Class<? extends ConfigurationObjectProviderFactory>> copFactories = reflections.getSubTypesOf( ConfigurationObjectProviderFactory.class );
        for (Class c:copFactories){
            // Skips this class itself. An instance created here would scan and create factories
            // again on its first call, without end.
            if (this.getClass().getName().equals(c.getName())){
                continue;
            }
            // Each class found needs a public no-argument constructor. Otherwise getConstructor
            // throws NoSuchMethodException and scanning stops at that class.
            configurationObjectProviderFactories.add((ConfigurationObjectProviderFactory)c.getConstructor().newInstance());
        }
        System.out.println(this.configurationObjectProviderFactories.size() + " factory implementations found");
    }

    private ConfigurationObjectProvider createConfigurationObjectProvider(String model) throws NoSuchProviderException {

        // Matches the exact model string, and an unknown model throws NoSuchProviderException to
        // the caller. Group ranges may overlap, as with outputs 1 to 32 and temperature 25 to 32.
        switch (model){
            case "DIM32ES":
                return new ConfigurationObjectProvider(Arrays.asList(new BasicConfigurationObject(
                        ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME, false, 1, 32)));
            case "IO16-S":
                return new ConfigurationObjectProvider(Arrays.asList(
                        new BasicConfigurationObject( ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME, false, 1, 16),
                        new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_OUTPUTS_NAME, false, 1, 16)
                ));
            case "DIOM16ES":
                return new ConfigurationObjectProvider(Arrays.asList(
                        new BasicConfigurationObject( ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME, false, 1, 16),
                        new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_OUTPUTS_NAME, false, 1, 16)
                ));
            case "AHR16-E":
            case "DIN-RCE-AHR16-E":
                return new ConfigurationObjectProvider(Arrays.asList(
                        new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_SERIAL_NAME,false, 33,37),
                        new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_OUTPUTS_NAME, false, 1, 32),
                        new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_TEMPERATURE_NAME, false, 25,32),
                        new BasicConfigurationObject( ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME, false, 1, 24)
                ));
            case "AHR8-E":
            case "DIN-RCE-AHR8-E":
                return new ConfigurationObjectProvider(Arrays.asList(
                        new BasicConfigurationObject( ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME, false, 1, 8),
                        new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_OUTPUTS_NAME, false, 1, 8),
                        new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_TEMPERATURE_NAME,false,25,32),
                        new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_SERIAL_NAME,false,33,37)
                ));
            default:
                throw new NoSuchProviderException();
        }

    }

    private ConfigurationObjectProvider createConfigurationObjectProvider(String model, Version version) throws NoSuchProviderException {

        // Only the exact names AHR8-E and AHR16-E are checked here; the DIN-RCE names always get
        // the full layout. For example, AHR8-E at revision 21 gets inputs 1-8, outputs 1-8 and
        // serial 33-37, while at revision 22 the table adds temperature 25-32.
        if (model.equals("AHR8-E") && version.revision < TEMPERATURE_REVISION){
            return new ConfigurationObjectProvider(Arrays.asList(
                    new BasicConfigurationObject( ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME, false, 1, 8),
                    new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_OUTPUTS_NAME, false, 1, 8),
                    new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_SERIAL_NAME,false,33,37)
            ));
        }else if (model.equals("AHR16-E") && version.revision < TEMPERATURE_REVISION){
            return new ConfigurationObjectProvider(Arrays.asList(
                    new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_SERIAL_NAME,false, 33,37),
                    new BasicConfigurationObject(ConfigurationObjectProvider.CONFIGURATION_OBJECT_OUTPUTS_NAME, false, 1, 32),
                    new BasicConfigurationObject( ConfigurationObjectProvider.CONFIGURATION_OBJECT_INPUTS_NAME, false, 1, 24)
            ));
        }else {
            return createConfigurationObjectProvider(model);
        }
    }

    @Override
    public ConfigurationObjectProvider getConfigurationObjectProvider(Device device) throws NoSuchProviderException {
        if (configurationObjectProviderFactories == null) {
            try {
                init();
            } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        ConfigurationObjectProvider cop = null;
        // Every factory is asked, not only until the first success. cop keeps the result of the
        // last factory that returned without throwing, and a factory that throws leaves the
        // earlier result in place.
        for (ConfigurationObjectProviderFactory copf: configurationObjectProviderFactories){
            try{
                cop = copf.getConfigurationObjectProvider(device);
            } catch (NoSuchProviderException e){
                continue;
            }
        }

        // Also reached when a factory returned null. The fallback throws NoSuchProviderException
        // for a model missing from its table.
        if (cop == null){
            System.err.println("No configuration provider implemented in configuration object provider factory instances. Trying internal default factory...");
            cop = createConfigurationObjectProvider(device.getModel(), device.getVersion());
        }

        return cop;
    }
}
