package cz.dorvivo.clasificator.args.argevaluation;

import cz.dorvivo.clasificator.setting.program.IOclass;

/**
 * Data-structure abstracting readers and writers. It is implemented if {@link IOclass} is part of class. Argevaluator
 * will provide user configuration from xml.
 *
 *
 */
public interface ConfigurableIOClass {
    
    /**
     * Passes the IO class configuration from the settings.
     * @param ioClass configuration of this reader or writer
     */
    public void setIoClass(IOclass ioClass);

}
