package com.tordefen.application.handlers;

/**
 * Результат выполнения запроса на сервер
 */
public class GeneralResponseHandler {

    /**
     * Вызывается, когда запрос успешно выполнен и получен ожидаемый ответ
     */
    public void onSuccess() {}

    /**
     * Вызывается, когда запрос успешно выполнен и получен ожидаемый ответ, но есть какие-то сообщения от сервера
     * @param messages Локлизоанные сообщения от сервера
     */
    public void onSuccess(String[] messages) {}

    /**
     * Вызывается, когда при обработке запроса возникло хоть одно исключение
     * @param messages Локализованнные сообщения об ошибке
     */
    public void onFailure(String[] messages) {}

    /**
     * Empty by default, like the other callbacks.
     */
    public void onSuccess(boolean[] param) {}
}
