/*
 * Declares no members; implementing it adds no methods or constants.
 */
package cz.ralsato.conftool.device;

public interface ConnectionPersister {
}
