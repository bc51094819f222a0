/*
 * Base for remote resource services: each operation builds a URL from an Url constant, sends an
 * HTTP GET through the inherited bufferedReaderUtil and stores the raw reply in the shared
 * objectJson field. It then calls hasError, and either throws MimoException with the reply details
 * or converts the JSON into a Page. Subclasses supply delete and findOne, and listing query
 * parameters come from addParametterToUrl.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementacao da classe Service<T>
 *
 * @param <T>
 * @see {@link Service}
 */
public abstract class ServiceImpl<T> extends HelperService<T> implements Service<T>, MapperService {

    public ServiceImpl(String token, Class<T> objectClass) {
        super(objectClass, token);
    }

    @Override
    public abstract void delete(List items) throws MimoException;

    @Override
    public void deleteAll() throws MimoException {
        // hasError is called only after the reply has been stored in objectJson.
        objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.DELETE_ALL));

        if (hasError()) throw new MimoException(response().getDetails());
    }

    @Override
    public abstract T findOne(Object value) throws MimoException;

    @Override
    public Page<T> findAll() throws MimoException {
        // A size of 0 makes addParametterToUrl add paginate=false instead of size and page, so the
        // whole list is requested and the page value is not sent.
        return findAll(0l, 0l);
    }

    @Override
    public Page<T> findAll(Long size, Long page) throws MimoException {


        objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL, addParametterToUrl(size, page, null, false)));

        if (hasError()) throw new MimoException(response().getDetails());

        return jsonConverter.convertStringToPageOfObject(objectJson);
    }

    @Override
    public Page<T> findAll(Long size, Long page, String filter) throws MimoException {
        // Passing true makes a null or empty filter throw before any request is sent.
        objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL, addParametterToUrl(size, page, filter, true)));

        if (hasError()) throw new MimoException(response().getDetails());

        return jsonConverter.convertStringToPageOfObject(objectJson);
    }

    /**
     * Adiciona os parametros de Size and Page na Url
     *
     * @param size
     * @param page
     * @param filter
     * @see {@link MimoException}
     * @return Map<String, Object>
     */
    Map<String, Object> addParametterToUrl(Long size, Long page, String filter, boolean withFilter) throws MimoException {
        // A null size adds no paging keys, a negative one throws, and zero adds paginate=false. A
        // positive size adds size and page, with page copied even when null: size 10 and page 2
        // give {size=10, page=2}.
        Map parametters = new HashMap();

        if (size != null) {
            if (size < 0) {
                throw new MimoException("Invalid size");
            } else if (size == 0) {
                parametters.put("paginate", false);
            } else {
                parametters.put("size", size);
                parametters.put("page", page);
            }
        }

        if (withFilter) {
            if (isNullOrEmpty(filter)) {
                throw new MimoException("Filter is required");
            }
            // contains=true goes along with the UTF-8 encoded filter text.
            parametters.put("contains", true);
            parametters.put("filter", encodeToUTF8(filter));
        }

        return parametters;
    }
}
