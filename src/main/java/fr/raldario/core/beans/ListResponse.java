package fr.raldario.core.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer: the beans asked for, possibly none.
 */
public class ListResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> beans = new ArrayList<>();

    public List<T> getBeans() {
        return beans;
    }
}
