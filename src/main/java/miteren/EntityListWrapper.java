package miteren;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wraps the world's loaded-entity list. While locked (renderEntities iterates it), adds
 * and removes are held and done in order on unlock, so the iteration is never broken.
 */
final class EntityListWrapper extends ArrayList
{
    private boolean locked;
    /**
     * Held changes in pairs: Boolean.TRUE for an add or FALSE for a remove, then the element.
     */
    private final List held = new ArrayList();
    
    /**
     * Copies the given list; later changes here are not written back to it.
     */
    public EntityListWrapper(final List list)
    {
        super(list);
    }
    
    void lock()
    {
        locked = true;
    }
    
    void unlock()
    {
        locked = false;
        // Replayed in call order, so an add followed by a remove of the same element cancels out.
        for(int i = 0; i < held.size(); i += 2)
        {
            if(held.get(i) == Boolean.TRUE)
            {
                super.add(held.get(i + 1));
            }
            else
            {
                // Removes by object, the first equal element; if none is found, nothing happens.
                super.remove(held.get(i + 1));
            }
        }
        held.clear();
    }
    
    private boolean hold(final Boolean adding, final Object o)
    {
        held.add(adding);
        held.add(o);
        return true;
    }
    
    private boolean holdAll(final Boolean adding, final Collection c)
    {
        for(final Object o : c)
        {
            hold(adding, o);
        }
        // Reports a change whenever c has elements, even if the later replay removes nothing.
        return !c.isEmpty();
    }
    
    @Override
    public boolean add(final Object o)
    {
        return locked ? hold(Boolean.TRUE, o) : super.add(o);
    }
    
    @Override
    public boolean addAll(final Collection c)
    {
        return locked ? holdAll(Boolean.TRUE, c) : super.addAll(c);
    }
    
    @Override
    public boolean remove(final Object o)
    {
        return locked ? hold(Boolean.FALSE, o) : super.remove(o);
    }
    
    @Override
    public Object remove(final int index)
    {
        if(!locked)
        {
            return super.remove(index);
        }
        // While locked, the element stays at its index, and size and get still show the old
        // contents.
        final Object ret = get(index);
        hold(Boolean.FALSE, ret);
        return ret;
    }
    
    @Override
    public boolean removeAll(final Collection c)
    {
        return locked ? holdAll(Boolean.FALSE, c) : super.removeAll(c);
    }
}
