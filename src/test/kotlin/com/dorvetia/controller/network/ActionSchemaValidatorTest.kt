package com.dorvetia.controller.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActionSchemaValidatorTest {

    private fun validate(json: String) = ActionSchemaValidator.validate(JSONObject(json))

    @Test
    fun actionsReadTheKeysThatPlannerActionWrites() {
        val actions = listOf(
            PlannerAction.ClickXy(12f, 34f),
            PlannerAction.Wait(750),
            PlannerAction.ClickNode(nodeId = "com.example:id/ok"),
            PlannerAction.SetText("hi", nodeId = "com.example:id/name"),
            PlannerAction.Scroll("up", 3)
        )
        actions.forEach { assertEquals(it, ActionSchemaValidator.validate(it.toJson())) }

        val negative = assertThrows(ActionValidationException::class.java) { validate("""{"type":"click_xy","x":-1,"y":5}""") }
        assertEquals("click_xy coordinates must be non-negative: x=-1.0, y=5.0", negative.message)
        assertThrows(ActionValidationException::class.java) { validate("""{"type":"scroll","direction":""}""") }
        assertThrows(ActionValidationException::class.java) { validate("""{"type":"wait","ms":10}""") }
    }

    @Test
    fun openUrlRefusesLocalAndPrivateHosts() {
        listOf(
            "http://192.168.1.10/", "http://10.0.0.1", "http://127.0.0.1:8080", "http://[::1]/",
            "http://[fd00::1]/", "http://[fe80::1]/", "http://[::ffff:10.0.0.1]/", "http://example.local./"
        ).forEach { assertFalse(it, ActionSchemaValidator.isSafeHttpUrl(it)) }
        listOf("https://example.com/a", "http://8.8.8.8/", "http://[2001:db8::1]/")
            .forEach { assertTrue(it, ActionSchemaValidator.isSafeHttpUrl(it)) }
    }
}
