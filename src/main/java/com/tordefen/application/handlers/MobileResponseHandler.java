package com.tordefen.application.handlers;

import java.util.Map;

/**
 * All callbacks are empty by default, so a subclass overrides only the ones it needs.
 */
public class MobileResponseHandler {

    /**
     * Вызывается, когда запрос успешно выполнен и получен ожидаемый ответ
     */
    public void onSuccess() {
    }

    /**
     * Вызывается, когда запрос успешно выполнен и получен ожидаемый ответ, но есть какие-то сообщения от сервера
     *
     * @param data Локлизоанные сообщения от сервера
     */
    public void onSuccess(Map<String, Object> data) {
    }

    /**
     * Вызывается, когда при обработке запроса возникло хоть одно исключение
     *
     * @param messages Локализованнные сообщения об ошибке
     */
    public void onFailure(String[] messages) {
    }

    /**
     * Empty by default. A subclass may override it.
     */
    public void onFinish() {
    }
}
