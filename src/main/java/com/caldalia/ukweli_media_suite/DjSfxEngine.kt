/*
 * Synthesizes a fixed set of DJ sound effects as 16-bit mono PCM, caches each one as a WAV file,
 * and plays them through a SoundPool keyed by pad name. ensureInitialized builds the pool once
 * under a lock. For each pad it regenerates a missing or undersized cache file with the matching
 * gen function, writes it with writeWav, then loads it; voice drops in the files directory are
 * loaded only if they already exist. triggerPad and loadCustomPad call ensureInitialized
 * themselves, so callers need no setup step, and after release the next trigger rebuilds the pool.
 * Each playback uses the per-call volume scaled by masterVolume, and stream ids are tracked so
 * stopAll can halt recent ones.
 */
package com.caldalia.ukweli_media_suite

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tanh
import kotlin.random.Random

/**
 * Holds the Context only to reach the app's files and cache directories.
 */
class DjSfxEngine(private val context: Context) {

    companion object {
        /**
         * Writes a 44-byte RIFF header for PCM format 1, one channel and 16 bits, followed by the
         * samples in little-endian order. Byte rate is rate*2 and block align is 2 because each
         * frame is one two-byte sample. The RIFF size counts everything after the first 8 bytes,
         * so 44100 samples give dataBytes 88200 and a RIFF size of 88236.
         */
        fun writeWav(file: File, samples: ShortArray, rate: Int) {
            val dataBytes = samples.size * 2
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray())
            header.putInt(36 + dataBytes)
            header.put("WAVE".toByteArray())
            header.put("fmt ".toByteArray())
            header.putInt(16)
            header.putShort(1)
            header.putShort(1)
            header.putInt(rate)
            header.putInt(rate * 2)
            header.putShort(2)
            header.putShort(16)
            header.put("data".toByteArray())
            header.putInt(dataBytes)

            // The whole PCM block is built in memory and written after the header, replacing any
            // existing file content.
            file.outputStream().use { out ->
                out.write(header.array())
                val pcm = ByteBuffer.allocate(dataBytes).order(ByteOrder.LITTLE_ENDIAN)
                samples.forEach { pcm.putShort(it) }
                out.write(pcm.array())
            }
        }
    }

    /**
     * Volatile so the unlocked fast check in ensureInitialized sees the write made inside the
     * lock.
     */
    @Volatile private var initialized = false

    /**
     * Null before initialization and after release; triggerPad returns false while it is null.
     */
    private var soundPool: SoundPool? = null
    private val sampleRate = 44100
    /**
     * Maps a pad name or voice-drop slot to its SoundPool sound id; only positive ids are stored.
     */
    private val padSoundIds = HashMap<String, Int>()
    /**
     * Stream ids returned by play, capped at the 16 most recent and guarded by locking on the list
     * itself.
     */
    private val activeStreams = ArrayList<Int>()
    /**
     * Scales every trigger volume; setMasterVolume keeps it within 0..1.
     */
    private var masterVolume = 0.92f

    /**
     * Each access recreates the directory if needed. Voice drops live under filesDir, while
     * generated effects live under cacheDir, which the system may clear; any cleared effect is
     * regenerated on the next initialization.
     */
    private val dropsDir: File get() = File(context.filesDir, "ukweli_dj_drops").apply { if (!exists()) mkdirs() }
    private val sfxDir: File get() = File(context.cacheDir, "ukweli_dj_sfx_v1").apply { if (!exists()) mkdirs() }

    /**
     * Fixed seeds give identical noise on every regeneration, so a rebuilt cache file matches the
     * previous one.
     */
    private fun seededRandom(seed: Int): Random = Random(seed)

    /**
     * Returns zero outside [start, end], otherwise a 12 ms linear rise times a 25 ms linear fall.
     * For the pulse 0..0.14 at t=0.13, rise clamps to 1 and fall is 0.01/0.025 = 0.4.
     */
    private fun smoothPulse(t: Double, start: Double, end: Double): Double {
        if (t < start || t > end) return 0.0
        val rise = ((t - start) / 0.012).toUnitClamp()
        val fall = ((end - t) / 0.025).toUnitClamp()
        return rise * fall
    }

    private fun Double.toUnitClamp(): Double = coerceIn(0.0, 1.0)
    /**
     * Saturates to the Short range before toShort, which would otherwise wrap large values to the
     * opposite sign.
     */
    private fun clampSample(v: Int): Int = if (v > 32767) 32767 else if (v < -32768) -32768 else v

    // Procedural synthesis of the built-in pad sounds

    private fun genWhistle(): ShortArray {
        // Length is seconds times sample rate, here 0.85*44100 = 37485 samples.
        val length = (sampleRate * 0.85).toInt()
        val out = ShortArray(length)
        // Phases are accumulated per sample so the frequency can change without discontinuities in
        // the waveform.
        var phase1 = 0.0
        var phase2 = 0.0
        val rnd = seededRandom(101)
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val attack = if (t < 0.025) t / 0.025 else 1.0
            val decay = if (t > 0.71) max(0.0, (0.85 - t) / 0.14) else 1.0
            val envelope = attack * decay
            val tremolo = 0.68 + 0.32 * sin(2.0 * PI * 36.0 * t)
            // Besides the 36 Hz wobble, pitch ramps up by 3% over the first 80 ms and then holds
            // there.
            val vibrato = 1.0 + 0.025 * sin(2.0 * PI * 36.0 * t) + if (t < 0.08) 0.03 * (t / 0.08) else 0.03
            phase1 += (2.0 * PI * 2780.0 * vibrato) / sampleRate
            phase2 += (2.0 * PI * 2960.0 * vibrato) / sampleRate
            val tone = (0.62 * sin(phase1) + 0.38 * sin(phase2)) * tremolo
            val breeze = (rnd.nextDouble() * 2.0 - 1.0) * 0.10
            // tanh keeps the signal within ±1, so the scaled value stays inside the Short range;
            // clampSample is a backstop.
            val sample = (tanh((tone + breeze) * 1.4) * envelope * 0.88 * Short.MAX_VALUE).toInt()
            out[i] = clampSample(sample).toShort()
        }
        return out
    }

    private fun genAmapianoLogDrum(): ShortArray {
        val length = (sampleRate * 0.55).toInt()
        val out = ShortArray(length)
        var phaseBod = 0.0
        var phaseWood = 0.0
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val decay = exp(-6.8 * t)
            // The body pitch glides from 253 Hz at t=0 down toward 68 Hz.
            val bodyFreq = 68.0 + 185.0 * exp(-36.0 * t)
            phaseBod += (2.0 * PI * bodyFreq) / sampleRate
            phaseWood += (2.0 * PI * 920.0) / sampleRate
            val bodyEnv = decay * sin(phaseBod)
            val woodCrack = exp(-65.0 * t) * sin(phaseWood) * 0.45
            val boomSweep = sin(2.0 * phaseBod) * exp(-14.0 * t) * 0.35
            val sample = tanh((bodyEnv + woodCrack + boomSweep) * 2.1) * 0.94
            out[i] = clampSample((sample * Short.MAX_VALUE).toInt()).toShort()
        }
        return out
    }

    private fun genReggaeAirhorn(): ShortArray {
        val length = (sampleRate * 1.65).toInt()
        val out = ShortArray(length)
        // Each of the five partials carries harmonics up to the 4th and is weighted 0.14 in the
        // mix.
        val baseFreqs = doubleArrayOf(392.0, 493.88, 587.33, 783.99, 396.5)
        val phases = DoubleArray(baseFreqs.size)

        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val stab1 = smoothPulse(t, 0.0, 0.14)
            val stab2 = smoothPulse(t, 0.21, 0.35)
            val stab3 = smoothPulse(t, 0.42, 1.58)
            // The three pulses do not overlap, so their sum never exceeds 1.
            val env = stab1 + stab2 + stab3

            // After 1.25 s the pitch sinks by up to 6% over 0.35 s; at t=1.6 releaseFade clamps to
            // 1 and gate is 0.94.
            val gate = if (t > 1.25) {
                val releaseFade = ((t - 1.25) / 0.35).toUnitClamp()
                1.0 - (0.06 * releaseFade)
            } else 1.0

            // Pitch dips by 4% during the opening instants of each stab.
            val airChop = if (t < 0.04 || (t in 0.21..0.25) || (t in 0.42..0.47)) 0.96 else 1.0
            var mix = 0.0

            for (k in baseFreqs.indices) {
                phases[k] += (2.0 * PI * baseFreqs[k] * gate * airChop) / sampleRate
                val harmonicStack = sin(phases[k]) + 0.55 * sin(2.0 * phases[k]) + 0.32 * sin(3.0 * phases[k]) + 0.18 * sin(4.0 * phases[k])
                mix += harmonicStack * 0.14
            }

            val sample = (tanh(mix * 2.2) * env * 0.90 * Short.MAX_VALUE).toInt()
            out[i] = clampSample(sample).toShort()
        }
        return out
    }

    private fun genPullUpSiren(): ShortArray {
        val length = (sampleRate * 1.35).toInt()
        val out = ShortArray(length)
        var phaseT = 0.0
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val env = if (t < 0.03) t / 0.03 else if (t > 1.35 - 0.18) max(0.0, (1.35 - t) / 0.18) else 1.0
            // The -PI/2 offset starts the sine at its minimum, so the siren begins at 140 Hz and
            // sweeps up to 1100 Hz 2.4 times per second.
            val wave = 620.0 + 480.0 * sin(2.0 * PI * 2.4 * t - PI / 2.0)
            phaseT += (2.0 * PI * wave) / sampleRate
            val pitched = sin(phaseT) + 0.35 * sin(3.0 * phaseT)
            val sample = (tanh(pitched * 1.8) * env * 0.80 * Short.MAX_VALUE).toInt()
            out[i] = clampSample(sample).toShort()
        }
        return out
    }

    private fun genDubSiren(): ShortArray {
        val length = (sampleRate * 1.6).toInt()
        val raw = DoubleArray(length)
        var phase = 0.0
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            // The tone sounds only for the first 0.72 s; the remaining time holds the echo tail.
            val env = if (t < 0.72) 1.0 else 0.0
            val rawWave = 760.0 + 320.0 * sin(2.0 * PI * 7.5 * t)
            phase += (2.0 * PI * rawWave) / sampleRate
            // A square component at ±0.7 is blended with the sine to roughen the tone.
            val duty = if (sin(phase) >= 0.0) 0.7 else -0.7
            val smoothed = 0.45 * sin(phase) + 0.55 * duty
            val attack = if (t < 0.02) t / 0.02 else 1.0
            val release = if (t > 0.65 && t < 0.72) (0.72 - t) / 0.07 else 1.0
            raw[i] = smoothed * env * attack * release * 0.65
        }
        // Feedback echo
        val delaySamples = (sampleRate * 0.21).toInt()
        // The loop runs in place and reads samples that already include earlier echoes, so repeats
        // feed back at 0.54, 0.29 and so on, every 0.21 s (9261 samples).
        for (i in delaySamples until length) raw[i] += raw[i - delaySamples] * 0.54

        val out = ShortArray(length)
        for (i in 0 until length) {
            out[i] = clampSample((tanh(raw[i] * 1.2) * 0.85 * Short.MAX_VALUE).toInt()).toShort()
        }
        return out
    }

    private fun genBackspin(): ShortArray {
        val length = (sampleRate * 0.90).toInt()
        val out = ShortArray(length)
        val rnd = seededRandom(707)
        var phaseMotor = 0.0
        var phaseVinyl = 0.0
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val att = if (t < 0.03) t / 0.03 else 1.0
            val decay = exp(-2.3 * t)
            // Pitch climbs from 240 Hz toward 2840 Hz.
            val rpmFreq = 240.0 + 2600.0 * (1.0 - exp(-4.5 * t))
            val flutter = 1.0 + 0.14 * sin(2.0 * PI * (18.0 + 45.0 * t) * t)
            phaseMotor += (2.0 * PI * rpmFreq * flutter) / sampleRate
            phaseVinyl += (2.0 * PI * rpmFreq * 1.51 * flutter) / sampleRate
            val drag = (rnd.nextDouble() * 2.0 - 1.0) * 0.22
            val sample = (tanh((0.50 * sin(phaseMotor) + 0.35 * sin(phaseVinyl) + drag) * 1.6) * decay * att * 0.88 * Short.MAX_VALUE).toInt()
            out[i] = clampSample(sample).toShort()
        }
        return out
    }

    private fun genGunshot(): ShortArray {
        val length = (sampleRate * 0.95).toInt()
        val out = ShortArray(length)
        var noiseFilt = 0.0
        var phaseBod = 0.0
        val rnd = seededRandom(505)
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val crackNoise = rnd.nextDouble() * 2.0 - 1.0
            val click = exp(-38.0 * t) * crackNoise * 1.35
            // A one-pole low-pass of the same noise gives a darker blast under the bright click.
            noiseFilt = 0.86 * noiseFilt + 0.14 * crackNoise
            val blast = exp(-5.2 * t) * noiseFilt * 0.75
            val dropFreq = 42.0 + 160.0 * exp(-14.0 * t)
            phaseBod += (2.0 * PI * dropFreq) / sampleRate
            val boom = exp(-9.0 * t) * sin(phaseBod) * 0.95
            val sample = (tanh((boom + click + blast) * 1.6) * 0.92 * Short.MAX_VALUE).toInt()
            out[i] = clampSample(sample).toShort()
        }
        return out
    }

    private fun genLaser(): ShortArray {
        val length = (sampleRate * 0.50).toInt()
        val out = ShortArray(length)
        var phase = 0.0
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val envP = exp(-4.5 * t)
            val freq = 120.0 + 3800.0 * exp(-8.5 * t)
            phase += (2.0 * PI * freq) / sampleRate
            val zap = sin(phase) + 0.40 * sin(2.0 * phase)
            out[i] = clampSample((tanh(zap * 1.5) * envP * 0.84 * Short.MAX_VALUE).toInt()).toShort()
        }
        return out
    }

    private fun genCymbalCrash(): ShortArray {
        val length = (sampleRate * 1.30).toInt()
        val out = ShortArray(length)
        var prevSample = 0.0
        val rnd = seededRandom(1414)
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val attT = if (t < 0.008) t / 0.008 else 1.0
            val decay = exp(-3.1 * t)
            val noise = rnd.nextDouble() * 2.0 - 1.0
            // Subtracts 0.88 times the previous raw noise value, not the previous output, acting
            // as a simple high-pass difference.
            val highPass = noise - 0.88 * prevSample
            prevSample = noise

            // The ring uses t directly rather than an accumulated phase, which is sufficient
            // because its frequencies are constant.
            val metalRing = 0.15 * sin(2.0 * PI * 3210.0 * t) + 0.12 * sin(2.0 * PI * 5130.0 * t)
            val sample = (tanh((highPass * 0.85 + metalRing) * 1.4) * decay * attT * 0.82 * Short.MAX_VALUE).toInt()
            out[i] = clampSample(sample).toShort()
        }
        return out
    }

    private fun genRiser(): ShortArray {
        val length = (sampleRate * 1.75).toInt()
        val out = ShortArray(length)
        var phase = 0.0
        var filt = 0.0
        val rnd = seededRandom(1111)
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val progress = (t / 1.75).toUnitClamp()
            val freq = 180.0 + 1900.0 * (progress * progress)
            phase += (2.0 * PI * freq) / sampleRate
            val rawHiss = rnd.nextDouble() * 2.0 - 1.0
            // The smoothing coefficient grows from 0.06 to 0.61, so the hiss brightens as the
            // riser progresses.
            filt += (rawHiss - filt) * (0.06 + 0.55 * progress)
            val toneVal = sin(phase) * 0.55 + filt * 0.65
            // Fades in linearly over the whole length, then fades out over the last 80 ms.
            val env = progress * if (t > 1.67) max(0.0, (1.75 - t) / 0.08) else 1.0
            out[i] = clampSample((tanh(toneVal * 1.4) * env * 0.85 * Short.MAX_VALUE).toInt()).toShort()
        }
        return out
    }

    private fun genCrowdHype(): ShortArray {
        val length = (sampleRate * 1.45).toInt()
        val out = ShortArray(length)
        var low1 = 0.0
        var high1 = 0.0
        val rnd = seededRandom(1212)
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            // A half-sine envelope that peaks at 0.725 s.
            val envP = sin(PI * (t / 1.45).toUnitClamp() * 1.0)
            val white = rnd.nextDouble() * 2.0 - 1.0
            low1 = 0.72 * low1 + 0.28 * white
            high1 = 0.94 * high1 + 0.06 * low1
            // The difference of two cascaded low-passes forms a rough band-pass.
            val bpf = low1 - 0.6 * high1

            // Claps fire while |sin| exceeds 0.92, a short window around each peak, which occurs
            // 6.5 times per second.
            val clap = if (abs(sin(2.0 * PI * 3.25 * t)) > 0.92) white * 0.45 else 0.0
            val sample = (tanh((bpf * envP * 1.35 + clap) * 1.4) * 0.86 * Short.MAX_VALUE).toInt()
            out[i] = clampSample(sample).toShort()
        }
        return out
    }

    private fun genVinylBrake(): ShortArray {
        val length = (sampleRate * 0.85).toInt()
        val out = ShortArray(length)
        var motor = 0.0
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val progress = (t / 0.85).toUnitClamp()
            val env = (1.0 - 0.85 * progress) * if (t < 0.015) t / 0.015 else 1.0
            // Pitch falls quadratically from 468 Hz to 28 Hz as the brake progresses.
            val rpm = 28.0 + 440.0 * (1.0 - progress) * (1.0 - progress)
            motor += (2.0 * PI * rpm) / sampleRate
            val roll = sin(motor) + 0.50 * sin(2.0 * motor) + 0.25 * sin(3.0 * motor)
            out[i] = clampSample((tanh(roll * 1.3) * env * 0.85 * Short.MAX_VALUE).toInt()).toShort()
        }
        return out
    }

    private fun genSubDrop(): ShortArray {
        val length = (sampleRate * 1.35).toInt()
        val out = ShortArray(length)
        var phase = 0.0
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            // The sweep starts at 171 Hz and decays toward 36 Hz.
            val freq = 36.0 + 135.0 * exp(-3.8 * t)
            phase += (2.0 * PI * freq) / sampleRate
            val env = exp(-2.1 * t) * if (t < 0.01) t / 0.01 else 1.0
            out[i] = clampSample((tanh(sin(phase) * 1.55) * env * 0.94 * Short.MAX_VALUE).toInt()).toShort()
        }
        return out
    }

    private fun genVinylScratch(): ShortArray {
        val length = (sampleRate * 0.62).toInt()
        val out = ShortArray(length)
        var phase = 0.0
        for (i in 0 until length) {
            val t = i.toDouble() / sampleRate
            val stab1 = smoothPulse(t, 0.0, 0.14)
            val stab2 = smoothPulse(t, 0.17, 0.30)
            val stab3 = smoothPulse(t, 0.34, 0.46)
            val stab4 = smoothPulse(t, 0.49, 0.61)
            val env = stab1 + stab2 + stab3 + stab4
            val scratchLFO = 0.16
            // relPos is a sawtooth that restarts every 0.16 s. At t=0.2, relPos is 0.25 and
            // direction is -1, giving 1600 - 312.5 = 1287.5 Hz.
            val relPos = (t % scratchLFO) / scratchLFO
            val direction = if (t < 0.15 || t in 0.33..0.47) 1.0 else -1.0
            val freq = if (direction > 0) 340.0 + 1350.0 * relPos else 1600.0 - 1250.0 * relPos
            phase += (2.0 * PI * freq) / sampleRate
            val mixed = sin(phase) + 0.50 * sin(2.0 * phase) + 0.30 * sin(3.0 * phase)
            out[i] = clampSample((tanh(mixed * 1.9) * env * 0.85 * Short.MAX_VALUE).toInt()).toShort()
        }
        return out
    }

    /**
     * Unrecognized names fall back to the whistle sound.
     */
    private fun synthesizePad(name: String): ShortArray {
        return when (name) {
            "whistle" -> genWhistle()
            "log_drum" -> genAmapianoLogDrum()
            "airhorn" -> genReggaeAirhorn()
            "pullup_siren" -> genPullUpSiren()
            "dub_siren" -> genDubSiren()
            "backspin" -> genBackspin()
            "gunshot" -> genGunshot()
            "laser" -> genLaser()
            "crash" -> genCymbalCrash()
            "riser" -> genRiser()
            "crowd_hype" -> genCrowdHype()
            "brake" -> genVinylBrake()
            "sub_drop" -> genSubDrop()
            "scratch" -> genVinylScratch()
            else -> genWhistle()
        }
    }

    fun ensureInitialized() {
        // Unlocked fast path; the check is repeated inside the lock so two racing callers build
        // only one pool.
        if (initialized && soundPool != null) return
        synchronized(this) {
            if (initialized && soundPool != null) return
            val aa = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            val pool = SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(aa)
                .build()
            soundPool = pool

            // Each name in this list gets a cache file named after it and an entry in padSoundIds
            // under the same key.
            val padIds = listOf("whistle", "airhorn", "pullup_siren", "dub_siren", "gunshot", "laser", "backspin", "brake", "sub_drop", "log_drum", "riser", "crowd_hype", "scratch", "crash")
            for (name in padIds) {
                val file = File(sfxDir, "$name.wav")
                // A file under 256 bytes is treated as incomplete and rewritten.
                if (!file.exists() || file.length() < 256) {
                    val pcm = synthesizePad(name)
                    writeWav(file, pcm, sampleRate)
                }
                // SoundPool.load returns an id immediately while decoding continues in the
                // background.
                val sid = pool.load(file.absolutePath, 1)
                if (sid > 0) padSoundIds[name] = sid
            }

            // Voice drops are never synthesized; a slot is loaded only when its file exists and
            // exceeds 512 bytes.
            val dropSlots = listOf("voice_drop_1", "voice_drop_2")
            for (slot in dropSlots) {
                val f = File(dropsDir, "$slot.wav")
                if (f.exists() && f.length() > 512) {
                    val sid = pool.load(f.absolutePath, 1)
                    if (sid > 0) padSoundIds[slot] = sid
                }
            }
            // Set last so the unlocked check sees true only after the map has been filled.
            initialized = true
        }
    }

    /**
     * Uses the same 512-byte threshold as initialization.
     */
    fun hasCustomDrop(slot: String): Boolean {
        val f = File(dropsDir, "$slot.wav")
        return f.exists() && f.length() > 512
    }

    /**
     * Returns the path without checking whether the file exists or creating it.
     */
    fun voiceDropFile(slot: String): File = File(dropsDir, "$slot.wav")

    /**
     * Returns false and keeps the current sound when the file is missing or under 256 bytes.
     * Otherwise it unloads the pad's previous sound before loading the new one.
     */
    fun loadCustomPad(padId: String, filePath: String): Boolean {
        ensureInitialized()
        val pool = soundPool ?: return false
        val f = File(filePath)
        if (!f.exists() || f.length() < 256) return false
        val old = padSoundIds[padId]
        if (old != null && old > 0) {
            try { pool.unload(old) } catch (_: Exception) {}
        }
        val sid = pool.load(f.absolutePath, 1)
        if (sid > 0) {
            padSoundIds[padId] = sid
            return true
        }
        return false
    }

    /**
     * Locks on the same monitor as ensureInitialized, so a teardown cannot interleave with a
     * build.
     */
    @Synchronized
    fun release() {
        try { soundPool?.release() } catch (_: Exception) {}
        soundPool = null
        padSoundIds.clear()
        // Cleared so the next trigger or custom load rebuilds the pool from the cached files.
        initialized = false
    }

    fun setMasterVolume(volume: Float) {
        masterVolume = volume.coerceIn(0f, 1f)
    }

    /**
     * Stops only the streams still tracked; streams already dropped by the 16-entry cap keep
     * playing.
     */
    fun stopAll() {
        val pool = soundPool ?: return
        synchronized(activeStreams) {
            activeStreams.forEach { streamId -> try { pool.stop(streamId) } catch (_: Exception) {} }
            activeStreams.clear()
        }
    }

    fun triggerPad(padId: String, volume: Float = 1f, rate: Float = 1f): Boolean {
        ensureInitialized()
        val pool = soundPool ?: return false
        val soundId = padSoundIds[padId] ?: return false
        // The floor of 0.05 keeps every trigger audible. Volume 1 with master 0.92 gives 0.92,
        // while 0.02 gives 0.0184, which is raised to 0.05.
        val vol = (volume * masterVolume).coerceIn(0.05f, 1f)
        // Priority 1, loop 0 so the sound plays once, with the playback rate clamped to 0.5..2.
        val streamId = pool.play(soundId, vol, vol, 1, 0, rate.coerceIn(0.5f, 2.0f))
        if (streamId > 0) {
            synchronized(activeStreams) {
                activeStreams.add(streamId)
                // Drops the oldest id once more than 16 are tracked.
                if (activeStreams.size > 16) activeStreams.removeAt(0)
            }
            return true
        }
        return false
    }
}
