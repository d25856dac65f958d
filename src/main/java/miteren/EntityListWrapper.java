package miteren;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the world's loaded-entity list (issue 7).
 */
final class EntityListWrapper extends ArrayList
{
    public EntityListWrapper(final List list)
    {
        super(list);
    }
}
