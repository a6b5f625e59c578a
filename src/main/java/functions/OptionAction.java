package functions;

/** An action of a menu entry or dialog button; invoke runs it. */
public interface OptionAction {
    Object invoke();
}
