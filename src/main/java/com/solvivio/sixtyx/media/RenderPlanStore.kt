package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.domain.TimelapsePlan
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Thrown when a stored plan's content cannot be turned back into a [TimelapsePlan]. */
class RenderPlanFormatException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Keeps each export job's [TimelapsePlan] as one JSON file named by the job id. */
class RenderPlanStore(private val directory: File) {
    fun planFile(jobId: String): File = File(directory, "$jobId$SUFFIX")

    fun write(jobId: String, plan: TimelapsePlan) {
        check(directory.isDirectory || directory.mkdirs()) { "Could not create ${directory.absolutePath}" }
        planFile(jobId).writeText(plan.toJson().toString())
    }

    @Throws(RenderPlanFormatException::class)
    fun read(jobId: String): TimelapsePlan {
        val text = planFile(jobId).readText()
        return try {
            JSONObject(text).toPlan()
        } catch (error: JSONException) {
            throw RenderPlanFormatException("Export plan $jobId is malformed", error)
        } catch (error: IllegalArgumentException) {
            throw RenderPlanFormatException("Export plan $jobId holds an unknown value", error)
        }
    }

    fun jobIds(): List<String> =
        directory.listFiles { file -> file.isFile && file.name.endsWith(SUFFIX) }
            ?.map { it.name.removeSuffix(SUFFIX) }
            ?.sorted()
            .orEmpty()

    /** True when the plan is gone afterwards, including when it was never there. */
    fun delete(jobId: String): Boolean {
        val file = planFile(jobId)
        return file.delete() || !file.exists()
    }

    private fun TimelapsePlan.toJson(): JSONObject = JSONObject()
        .put("draftId", draftId)
        .put("mode", mode.name)
        .put("settings", settings.toJson())
        .put("sources", JSONArray(sources.map { it.toJson() }))
        .put("soundtrackUri", soundtrackUri ?: JSONObject.NULL)
        .put("includeEndCard", includeEndCard)

    private fun OutputSettings.toJson(): JSONObject = JSONObject()
        .put("aspect", aspect.name)
        .put("width", width)
        .put("height", height)
        .put("fps", fps)
        .put("videoBitrate", videoBitrate)
        .put("keyFrameIntervalSeconds", keyFrameIntervalSeconds.toDouble())
        .put("outputDurationMs", outputDurationMs)
        .put("captureDurationMs", captureDurationMs)
        .put("framing", framing.name)
        .put("audioBitrate", audioBitrate)

    private fun SourceItem.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("order", order)
        .put("uri", uri)
        .put("kind", kind.name)
        .put("displayName", displayName)
        .put("durationMs", durationMs ?: JSONObject.NULL)
        .put("width", width ?: JSONObject.NULL)
        .put("height", height ?: JSONObject.NULL)
        .put("rotationDegrees", rotationDegrees ?: JSONObject.NULL)

    private fun JSONObject.toPlan(): TimelapsePlan {
        val sourceArray = getJSONArray("sources")
        return TimelapsePlan(
            draftId = getLong("draftId"),
            mode = SourceMode.valueOf(getString("mode")),
            settings = getJSONObject("settings").toSettings(),
            sources = List(sourceArray.length()) { index -> sourceArray.getJSONObject(index).toSource() },
            soundtrackUri = nullableString("soundtrackUri"),
            includeEndCard = getBoolean("includeEndCard"),
        )
    }

    private fun JSONObject.toSettings(): OutputSettings = OutputSettings(
        aspect = OutputAspect.valueOf(getString("aspect")),
        width = getInt("width"),
        height = getInt("height"),
        fps = getInt("fps"),
        videoBitrate = getInt("videoBitrate"),
        keyFrameIntervalSeconds = getDouble("keyFrameIntervalSeconds").toFloat(),
        outputDurationMs = getLong("outputDurationMs"),
        captureDurationMs = getLong("captureDurationMs"),
        framing = FramingMode.valueOf(getString("framing")),
        audioBitrate = getInt("audioBitrate"),
    )

    private fun JSONObject.toSource(): SourceItem = SourceItem(
        id = getLong("id"),
        order = getInt("order"),
        uri = getString("uri"),
        kind = SourceKind.valueOf(getString("kind")),
        displayName = getString("displayName"),
        durationMs = if (isNull("durationMs")) null else getLong("durationMs"),
        width = if (isNull("width")) null else getInt("width"),
        height = if (isNull("height")) null else getInt("height"),
        rotationDegrees = if (isNull("rotationDegrees")) null else getInt("rotationDegrees"),
    )

    private fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else getString(name)

    private companion object {
        const val SUFFIX = ".json"
    }
}
