package miteren;

import java.util.LinkedHashMap;

/**
 * The steps of one class: member key to the List of its steps, in registration order.
 */
final class PatchSpec extends LinkedHashMap
{
}
