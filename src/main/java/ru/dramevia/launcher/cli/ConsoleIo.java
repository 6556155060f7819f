package ru.dramevia.launcher.cli;

import java.io.Console;
import java.io.PrintStream;

/** Ввод-вывод консоли для CLI. */
public interface ConsoleIo {

    PrintStream out();

    PrintStream err();

    /** Ввод строки с эхом (логин); {@code null}, если консоль недоступна (нет tty). */
    String readLine(String prompt);

    /** Ввод пароля без эха; {@code null}, если консоль недоступна (нет tty). */
    char[] readPassword(String prompt);

    /** Реальная консоль. */
    static ConsoleIo system() {
        return new ConsoleIo() {
            @Override
            public PrintStream out() {
                return System.out;
            }

            @Override
            public PrintStream err() {
                return System.err;
            }

            @Override
            public String readLine(String prompt) {
                Console console = System.console();
                if (console == null || !console.isTerminal()) {
                    return null;
                }
                return console.readLine("%s", prompt);
            }

            @Override
            public char[] readPassword(String prompt) {
                Console console = System.console();
                // A missing console and a non-terminal console both return null, so callers must
                // handle null instead of an echoing prompt.
                if (console == null || !console.isTerminal()) {
                    return null;
                }
                // The prompt goes in as an argument to "%s", so a percent sign in it is not read
                // as a format directive.
                return console.readPassword("%s", prompt);
            }
        };
    }
}
