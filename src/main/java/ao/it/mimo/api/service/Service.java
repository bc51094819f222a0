/*
 * Declares the operations shared by resource services: delete by filters or all, fetch one, and
 * list results in pages.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;

import java.util.List;

public interface Service<T> {

    /**
     * Takes a raw List, so filter element types go unchecked.
     */
    void delete(List filters) throws MimoException;

    void deleteAll() throws MimoException;

    T findOne(Object value) throws MimoException;

    Page<T> findAll() throws MimoException;

    Page<T> findAll(Long size, Long page) throws MimoException;

    Page<T> findAll(Long size, Long page, String filter) throws MimoException;

}
