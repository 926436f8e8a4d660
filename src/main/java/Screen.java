/**
 * Marks a view the hub canvas can show. GameScreen implements it; nothing calls through it, so it
 * declares no members.
 */
public interface Screen {
}
