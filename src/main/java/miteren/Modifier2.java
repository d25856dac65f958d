package miteren;

/**
 * Access changes that SetPatch and FlagPatch make.
 */
enum Modifier2
{
    Public, Protected, UnFinal
}
