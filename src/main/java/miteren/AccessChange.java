package miteren;

/**
 * Access changes that SetPatch and FlagPatch make.
 */
enum AccessChange
{
    /**
     * Held in the Set a FlagPatch is built with, which passes it to SetPatch.modify.
     */
    Public, Protected, UnFinal
}
