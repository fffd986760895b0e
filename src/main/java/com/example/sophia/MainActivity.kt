package com.example.sophia

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView

import kotlin.random.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    // Repeats without end once started: onDestroy cancels it.
    private lateinit var pulseAnimator: ValueAnimator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Lists are read once per onCreate. Every list picked from below must hold at least one
        // line: Random.nextInt(size) throws IllegalArgumentException for size 0 on the first
        // click.
        val sophismes = lireFichierDepuisAssets(this, "sophismes.jsonl")
        val prenoms = lireFichierDepuisAssets(this, "prenoms.txt")
        val communautes = lireFichierDepuisAssets(this, "communautes.txt")
        val actionssante = lireFichierDepuisAssets(this, "actionssante.txt")
        val resultatssante = lireFichierDepuisAssets(this, "resultatssante")
        val privileges = lireFichierDepuisAssets(this, "privilegessociaux.txt")
        val criteres = lireFichierDepuisAssets(this, "criteressociaux.txt")
        val categoriesSociales = lireFichierDepuisAssets(this, "categoriessociales.txt")
        val faitsDivers = lireFichierDepuisAssets(this, "faitsdivers.txt")
        val comportement = lireFichierDepuisAssets(this, "comportements.txt")
        val newpratiques = lireFichierDepuisAssets(this, "newpratiques.txt")
        val biencommun = lireFichierDepuisAssets(this, "bienscommuns.txt")
        val fleaux = lireFichierDepuisAssets(this, "fleaux.txt")
        val defauts = lireFichierDepuisAssets(this, "defauts.txt")
        val emotions = lireFichierDepuisAssets(this, "emotions.txt")
        val ecoactions = lireFichierDepuisAssets(this, "ecoactions.txt")
        val ecoresultats = lireFichierDepuisAssets(this, "ecoresultats.txt")
        val categorieA = lireFichierDepuisAssets(this, "categoriesA.txt")
        val categorieB = lireFichierDepuisAssets(this, "categoriesB.txt")
        val verbesneg = lireFichierDepuisAssets(this, "verbesneg.txt")
        val phenomenes = lireFichierDepuisAssets(this, "phenomenes.txt")
        val antiphenomenes = lireFichierDepuisAssets(this, "antiphenomenes.txt")
        val troubles = lireFichierDepuisAssets(this, "troubles.txt")
        val actionsexcessives = lireFichierDepuisAssets(this, "actionsexcessives.txt")
        val reussites = lireFichierDepuisAssets(this, "reussites.txt")
        val opposants = lireFichierDepuisAssets(this, "opposants.txt")
        val situationsplusactionsplusreussites = lireFichierDepuisAssets(this, "situations+actions+resultats.txt")
        val situationsplusactions = lireFichierDepuisAssets(this, "situations+actions.txt")
        val logiques = lireFichierDepuisAssets(this, "logiques.txt")
        val rangs = lireFichierDepuisAssets(this, "rangs.txt")
        val celebrites = lireFichierDepuisAssets(this, "celebrites.txt")
        val evolutions = lireFichierDepuisAssets(this, "evolutions.txt")
        val disciplines = lireFichierDepuisAssets(this, "disciplines.txt")
        val personnels = lireFichierDepuisAssets(this, "personnels.txt")
        val echecs = lireFichierDepuisAssets(this, "echecs.txt")
        val traitements = lireFichierDepuisAssets(this, "traitements.txt")

        val textViewResponse = findViewById<TextView>(R.id.textViewResponse)
        val buttonAsk = findViewById<Button>(R.id.buttonAsk)
        // Clearing the tint list lets the background drawable show its own colors instead of the
        // theme tint.
        buttonAsk.backgroundTintList = null
        buttonAsk.backgroundTintMode = PorterDuff.Mode.ADD
        val goodButton = findViewById<Button>(R.id.goodButton)
        goodButton.backgroundTintList = null
        goodButton.backgroundTintMode = PorterDuff.Mode.ADD
        val badButton = findViewById<Button>(R.id.badButton)
        badButton.backgroundTintList = null
        badButton.backgroundTintMode = PorterDuff.Mode.ADD
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val succesAnimation = findViewById<LottieAnimationView>(R.id.fireworksAnimation)
        val erreurAnimation = findViewById<LottieAnimationView>(R.id.errorAnimation)
        val counterTextView: TextView = findViewById(R.id.counterTextView)

        // Animation sur le texte du conteur de réponses
        pulseAnimator = ValueAnimator.ofFloat(0.8f, 1.2f, 0.8f).apply {
            duration = 1500 // 1.5 secondes par cycle
            repeatCount = ValueAnimator.INFINITE // Répète en boucle
            repeatMode = ValueAnimator.RESTART
            interpolator = AccelerateDecelerateInterpolator()

            // Écouteur pour animer l'opacité et l'élévation
            addUpdateListener { animator ->
                val scale = animator.animatedValue as Float
                counterTextView.alpha = scale
                counterTextView.elevation = scale * 12
            }
        }

        // Both ends inclusive: 500 to 2000 ms before the pulse first starts.
        val randomDelay = (500..2000).random().toLong() // Délai entre 500ms et 2000ms
        counterTextView.postDelayed({
            if (!isDestroyed) pulseAnimator.start()
        }, randomDelay)

        // Variables pour le compteur
        var totalQuestions = 0  // Nombre total de réponses données
        var correctAnswers = 0  // Nombre de réponses correctes

        // Initially disable the buttons
        goodButton.isEnabled = false
        badButton.isEnabled = false

        // -1 means no question yet; Good and Bad stay disabled until an answer arrives, so they
        // never see it.
        var aleatoire = -1
        //Click sur "Attendez ..."
        buttonAsk.setOnClickListener {

            // 0 means the template came from sophismes (a fallacy), 1 from logiques; the Good and
            // Bad handlers score against this value, so it must stay set until the player has
            // judged.
            aleatoire = Random.nextInt(2)

            val question =
                if (aleatoire == 0) { // Utilisation de l'opérateur ternaire
                    sophismes[(Random.nextInt(sophismes.size))] // Choisis un sophisme aléatoirement
                } else {
                    logiques[(Random.nextInt(logiques.size))]
                }.replace("<emotion2>", emotions[(Random.nextInt(emotions.size))])

            // Choisis une catégorie aléatoirement
            val cat = Random.nextInt(categorieA.size)
            var question2 = question.replace("<categorie>", categorieA[cat])

            // Clé : catégorie A, Valeur : catégorie B correspondante
            question2 = when (cat) {
                // The value chosen here depends only on cat, independent of the other random
                // picks.
                0 -> question2.replace("<autrecategorie>", "hommes")                //"homme/femme"
                1 -> question2.replace("<autrecategorie>", "patrons")               //"patron/employé"
                2 -> question2.replace("<autrecategorie>", "policiers")             //"policier/délinquant"
                3 -> question2.replace("<autrecategorie>", "institutions pédagogiques")       //"école/élève"
                4 -> question2.replace("<autrecategorie>", "institutions pénétentiaires")     //"prisonnier/personnel pénetenciaire"
                5 -> question2.replace("<autrecategorie>", "services")         //services/client
                6 -> question2.replace("<autrecategorie>", "établissements")               //établissement/client
                7 -> question2.replace("<autrecategorie>", "médecins")              //médecin/patient
                else -> question2
            }

            // Remplacement des autres balises par des valeurs aléatoires
            val question3 = question2
                .replace("<fleau>", fleaux[(Random.nextInt(fleaux.size))])
                .replace("<prenom1>", prenoms[(Random.nextInt(prenoms.size))])
                .replace("<biencommun>", biencommun[(Random.nextInt(biencommun.size))])
                .replace("<prenom2>", prenoms[(Random.nextInt(prenoms.size))])
                .replace("<communaute>", communautes[(Random.nextInt(communautes.size))])
                .replace("<actionsante>", actionssante[(Random.nextInt(actionssante.size))])
                .replace(
                    "<resultatsante>",
                    resultatssante[(Random.nextInt(resultatssante.size))]
                )
                .replace(
                    "<privilegesocial>",
                    privileges[(Random.nextInt(privileges.size))]
                )
                .replace("<criteresocial>", criteres[(Random.nextInt(criteres.size))])
                .replace(
                    "<categoriesociale>",
                    categoriesSociales[(Random.nextInt(categoriesSociales.size))]
                )
                .replace(
                    "<faitdivers>",
                    faitsDivers[(Random.nextInt(faitsDivers.size))]
                )
                .replace(
                    "<comportement>",
                    comportement[(Random.nextInt(comportement.size))]
                )
                .replace("<defaut>", defauts[(Random.nextInt(defauts.size))])
                .replace("<categorieB>", categorieB[(Random.nextInt(categorieB.size))])
                .replace("<ecoaction>", ecoactions[(Random.nextInt(ecoactions.size))])
                .replace("<ecoresultat>", ecoresultats[(Random.nextInt(ecoresultats.size))])
                .replace("<newpratique>", newpratiques[(Random.nextInt(newpratiques.size))])
                .replace("<verbeneg>", verbesneg[(Random.nextInt(verbesneg.size))])

            //Définition du phénomene (même index pour le phénomène et son antiphénomène)
            val indexPhenomene = Random.nextInt(phenomenes.size)
            // Same index in both files, so phenomenes.txt and antiphenomenes.txt must be
            // line-aligned, and antiphenomenes needs at least as many lines or this index is out
            // of bounds.
            val phenomene = phenomenes[indexPhenomene]
            val enantiaphenomene = antiphenomenes[indexPhenomene]
            val question4 =
                question3.replace("<phenomene>", phenomene).replace("<antiphenomene>", enantiaphenomene)

            //Définition de l'échec pour résoudre une problématique au moyen d'un traitement qui en résoud l'obstacle
            val indexEchec = Random.nextInt(echecs.size)
            // Same pairing rule: traitements.txt line N must answer echecs.txt line N and the file
            // must be at least as long.
            val echec = echecs[indexEchec]
            val traitement = traitements[indexEchec]

            val question_veteran = question4.replace("<echec>", echec)
                .replace("<traitement>", traitement)

            // Définitions pour la question secondaire
            val trouble = troubles[(Random.nextInt(troubles.size))]
            val actionexcessive = actionsexcessives[(Random.nextInt(actionsexcessives.size))]
            val reussite = reussites[(Random.nextInt(reussites.size))]
            val opposant = opposants[(Random.nextInt(opposants.size))]
            val situationplusactionviteplusresultat = situationsplusactionsplusreussites[(Random.nextInt(situationsplusactionsplusreussites.size))]
            val situationplusactionvite = situationsplusactions[(Random.nextInt(situationsplusactions.size))]
            val rang = rangs[(Random.nextInt(rangs.size))]
            val celebrite = celebrites[(Random.nextInt(celebrites.size))]
            val evolution = evolutions[(Random.nextInt(evolutions.size))]
            val discipline = disciplines[(Random.nextInt(disciplines.size))]
            val personnel = personnels[(Random.nextInt(personnels.size))]
            // Random.nextInt(10) + 10 gives 10 to 19, for example "14%"; the next line gives 80 to
            // 99, for example "93%".
            val minus20 = (Random.nextInt(10) + 10).toString() + "%"
            val plus80 = (Random.nextInt(20) + 80).toString() + "%"

            // Propagations des variables secondaires dans la questionveteran
            val question5 = question_veteran
                .replace("<trouble>", trouble)
                .replace("<actionexcessive>", actionexcessive)
                .replace("<reussite>", reussite)
                .replace("<opposant>", opposant)
                .replace("<situation+actionsecurite+resultat>", situationplusactionviteplusresultat)
                .replace("<situation+actionsecurite>", situationplusactionvite)
                .replace("<rang>", rang)
                .replace("<celebrite>", celebrite)
                .replace("<evolution>", evolution)
                .replace("<discipline>", discipline)
                .replace("<personnel>", personnel)
                .replace("<>80%>", plus80)
                .replace("<<20%>", minus20)

            //Enveloppage des questions pour donner le contexte attendu à l'IA
            val wrappedQuestion =
                "Reformulez le texte suivant d'une façon fidèle et directe : ' $question5 '"

            if (wrappedQuestion.isNotBlank()) {

                // Ask stays disabled while a request is in flight, so one click sends one request
                // and leaves one question to judge.
                buttonAsk.isEnabled = false
                buttonAsk.text = "Attendez ..."



                // Affiche l'indicateur de chargement
                progressBar.visibility = View.VISIBLE

                // Create the request body
                val jsonRequestBody = JSONObject()
                // Chat-completions shape: a "messages" array with one user message, plus
                // temperature 0.5 and max_tokens 200, which caps the reply length.
                jsonRequestBody.put("role", "user") // Ajout de la clé "role"
                jsonRequestBody.put("content", wrappedQuestion)
                val jsonArray = JSONArray()
                jsonArray.put(jsonRequestBody)

                // Ajout de la clé "messages"
                val finalRequest = JSONObject()
                finalRequest.put("messages", jsonArray)

                // paramètres de réponse
                finalRequest.put("temperature", 0.5)
                finalRequest.put("max_tokens", 200)

                // Serveur pour les réponses de l'IA
                val requestBody = RequestBody.create(
                    "application/json; charset=utf-8".toMediaTypeOrNull(),
                    finalRequest.toString()
                )
                // Built fresh on each click; the shared client sends it. The system property
                // "sophia.chat.url" points a run or a test at another server.
                val request = Request.Builder()
                    .url(System.getProperty("sophia.chat.url", "https://chat.service.example/v1/chat/completions"))
                    .post(requestBody)
                    .build()

                // OkHttp runs these callbacks on a background thread, so every view change below
                // goes through runOnUiThread.
                client.newCall(request).enqueue(object : Callback {
                    // After a request that brought no argument: hides the spinner and lets the
                    // player ask again.
                    private fun laisserRedemander() = runOnUiThread {
                        progressBar.visibility = View.GONE
                        buttonAsk.text = getString(R.string.ask)
                        buttonAsk.isEnabled = true
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        // Handle failure: let the player ask again
                        e.printStackTrace()
                        laisserRedemander()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            // The body can be read only once and is a network read, so it is read
                            // here on the callback thread before posting to the UI.
                            val responseBody = response.body?.string()
                            println("Réponse du serveur: $responseBody")
                            // Post to main thread to update UI
                            runOnUiThread {
                                // Parse the response
                                val jsonObject = JSONObject(responseBody)
                                // Accéder au tableau "choices"
                                val choicesArray = jsonObject.getJSONArray("choices")
                                // Extraire le premier objet du tableau
                                val firstChoice = choicesArray.getJSONObject(0)
                                // Extraire le contenu du message
                                val messageObject = firstChoice.getJSONObject("message")
                                // Extraire la clé "content"
                                val responseOnly = messageObject.getString("content")

                                // Update UI with the response
                                textViewResponse.text = responseOnly ?: "Réponse vide"

                                // Enable the Good/Bad buttons
                                goodButton.isEnabled = true
                                badButton.isEnabled = true
                                // Ask remains disabled after the answer shows; only a Good or Bad
                                // click re-enables it, after its 3 s animation, so each question
                                // is scored once.
                                buttonAsk.isEnabled = false
                                buttonAsk.text = "Répondez ..."
                                progressBar.visibility = View.GONE
                            }
                        } else {
                            // Handle failure: free the connection and let the player ask again
                            println("Erreur serveur: ${response.code}")
                            response.close()
                            laisserRedemander()
                        }
                    }
                })
            } else {
                textViewResponse.text = "Please enter a question."
            }
        }

        // Handle the "Good" button click
        goodButton.setOnClickListener {
            // Disable both the "Good" and "Bad" buttons immediately after clicking
            goodButton.isEnabled = false
            badButton.isEnabled = false

            // Check if the argument was a fallacy (aleatoire == 0)
            if (aleatoire == 0) {
                progressBar.visibility = View.GONE
                // If so, show the error animation for 3 seconds
                erreurAnimation.visibility = View.VISIBLE
                erreurAnimation.playAnimation()

                // Set a delay to switch back after showing the error
                Handler(Looper.getMainLooper()).postDelayed({
                    erreurAnimation.visibility = View.GONE
                    buttonAsk.text = "Erreur ! Argumentation suivante"
                    buttonAsk.isEnabled = true

                    // Update the counter
                    totalQuestions++
                    counterTextView.text = "$correctAnswers/$totalQuestions"

                }, 3000) // 3 seconds delay for the error animation
            } else {
                progressBar.visibility = View.GONE

                // Otherwise, show the success animation for 3 seconds
                succesAnimation.visibility = View.VISIBLE
                succesAnimation.playAnimation()

                // Set a delay to switch back after showing the success
                Handler(Looper.getMainLooper()).postDelayed({
                    succesAnimation.visibility = View.GONE
                    buttonAsk.text = "Bravo ! Argumentation suivante"

                    // Enable the "Ask" button after a response
                    buttonAsk.isEnabled = true

                    // Update the counter
                    totalQuestions++
                    correctAnswers++
                    counterTextView.text = "$correctAnswers/$totalQuestions"

                }, 3000) // 3 seconds delay for the success animation
            }
        }

        // Handle the "Bad" button click
        badButton.setOnClickListener {
            // Disable both the "Good" and "Bad" buttons immediately after clicking
            goodButton.isEnabled = false
            badButton.isEnabled = false

            // Check if the argument was logical (aleatoire == 1)
            if (aleatoire == 1) {
                progressBar.visibility = View.GONE

                // If so, show the error animation for 3 seconds
                erreurAnimation.visibility = View.VISIBLE
                erreurAnimation.playAnimation()

                // Set a delay to switch back after showing the error
                Handler(Looper.getMainLooper()).postDelayed({
                    erreurAnimation.visibility = View.GONE
                    buttonAsk.text = "Erreur ! Argumentation suivante"
                    buttonAsk.isEnabled = true

                    // Update the counter
                    totalQuestions++
                    counterTextView.text = "$correctAnswers/$totalQuestions"

                }, 3000) // 3 seconds delay for the error animation
            } else {
                progressBar.visibility = View.GONE

                // Otherwise, show the success animation for 3 seconds
                succesAnimation.visibility = View.VISIBLE
                succesAnimation.playAnimation()

                // Set a delay to switch back after showing the success
                Handler(Looper.getMainLooper()).postDelayed({
                    succesAnimation.visibility = View.GONE
                    buttonAsk.text = "Bravo ! Argumentation suivante"

                    // Enable the "Ask" button after a response
                    buttonAsk.isEnabled = true

                    // Update the counter
                    totalQuestions++
                    correctAnswers++
                    counterTextView.text = "$correctAnswers/$totalQuestions"

                }, 3000) // 3 seconds delay for the success animation
            }
        }
    }

    override fun onDestroy() {
        pulseAnimator.cancel()
        super.onDestroy()
    }
}

/**
 * Shared client; connect may wait two minutes, reads and writes four.
 */
val client = OkHttpClient.Builder()
    .connectTimeout(120, TimeUnit.SECONDS)
    .readTimeout(240, TimeUnit.SECONDS)
    .writeTimeout(240, TimeUnit.SECONDS)
    .build()


// Reads an asset file line by line; returns the lines read so far if an error occurs.
fun lireFichierDepuisAssets(context: Context, fileName: String): List<String> {
    val lignes = mutableListOf<String>()
    try {
        val stream = context.assets.open(fileName)
        // use closes reader and underlying asset stream even when reading fails.
        BufferedReader(InputStreamReader(stream)).use { reader ->
            reader.lineSequence().forEach { lignes.add(it) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return lignes
}
